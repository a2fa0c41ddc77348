package com.telsavik.parsers;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class LevelsXmlParser extends DefaultHandler {
	
	private static LevelsXmlParser instance;
	
	// XML file parse status 
	private boolean succesLoad = false;
	private boolean parsingLevel = false;
	
	// ArrayList of level info, where every level info represented as array of ints
	private ArrayList<String> allLevelsInfoString;
	private ArrayList<int[]> allLevelsInfo;
	private StringBuilder charsBuffer;
	
	private static final String XML_FILE_NAME = "levels.xml";
	private static final String XML_NODE_NAME_LEVELS = "levels";
	private static final String XML_NODE_NAME_LEVEL = "level";

	private LevelsXmlParser() {
		allLevelsInfoString = new ArrayList<String>();
		allLevelsInfo = new ArrayList<int[]>();
		charsBuffer = new StringBuilder();
	}
	
	private static synchronized LevelsXmlParser getInstance() {
		if (instance == null) {
			instance = new LevelsXmlParser();
		}
		return instance;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		
		// Clearing here keeps a repeated parse from appending the same levels twice.
		allLevelsInfoString.clear();
		allLevelsInfo.clear();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Lookup which element we are currently parsing
		if (XML_NODE_NAME_LEVEL.equalsIgnoreCase(qName)) {
			parsingLevel = true;

			// Reset here so a level's text never carries over text from the previous level.
			charsBuffer.setLength(0);
		}
	}

	/**
	 * Process the end of an XML element.
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Check if its the end of the root XML node or not
		if (XML_NODE_NAME_LEVELS.equalsIgnoreCase(localName)) {
			succesLoad = true;
		} else {		
			// Check if this element was a level entry
			if (XML_NODE_NAME_LEVEL.equalsIgnoreCase(qName)) {
				// An empty level element adds no entry, so level positions count only non-empty
				// elements.
				if (charsBuffer.length() > 0) {
					allLevelsInfoString.add(charsBuffer.toString());
				}
				parsingLevel = false;
			}
		}
	}

	/**
	 * Some XML content has been found.
	 */
	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {     
		// Collect text only while inside a level element
		if (parsingLevel) {
			// A parser may deliver one text node in several chunks, so the chunks are appended.
			charsBuffer.append(ch, start, length);
		}
	}
	
	/**
	 * Parse LEVELS XML file
	 */
	private boolean parseLevels(AssetManager assets) {
		boolean success = false; 
        SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            SAXParser sp = spf.newSAXParser();
            // The adapter lets this ContentHandler receive events from the SAX1 parser.
            ParserAdapter pa = new ParserAdapter(sp.getParser());
            pa.setContentHandler(this);
            
            try (InputStream is = assets.open(XML_FILE_NAME)) {
                pa.parse(new InputSource(is));
            }
            success = succesLoad;
        } catch (ParserConfigurationException error) {
            // Failure is reported through the return value
        } catch (SAXException error) {
            
        } catch (IOException error) {
            
        }
        return success;
	}
	
	private ArrayList<int[]> getAllLevelsInfo() {
		int numOfLevels = allLevelsInfoString.size();
		
		// Arrays from an earlier call are dropped before the list is rebuilt.
		allLevelsInfo.clear();
		for (int i = 0; i < numOfLevels; ++i) {
			// Level text must be integers separated by commas with no spaces. For example "3,1,2"
			// gives {3, 1, 2}, while " 1" or "1,,2" makes parseInt throw NumberFormatException.
			String[] allBallGroupStrings = allLevelsInfoString.get(i).split(",");
			int[] levelInfo = new int[allBallGroupStrings.length];
			for (int j = 0; j < allBallGroupStrings.length; ++j) {
				levelInfo[j] = Integer.parseInt(allBallGroupStrings[j]);
			}
			allLevelsInfo.add(levelInfo);
		}
		// The same list object is returned on every call and is cleared and refilled by the next
		// one, so all callers share it.
		return allLevelsInfo;
	}
	
	public static ArrayList<int[]> getAllLevelsInfoFromFile(AssetManager manager) {
		LevelsXmlParser parser = getInstance();
		parser.parseLevels(manager);
		return parser.getAllLevelsInfo();
	}
}
