package com.telsavik.parsers;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class SettingsXmlParser extends DefaultHandler {
	private static SettingsXmlParser instance;
	
	// XML file parse status 
	private boolean succesLoad = false;
	
	// HashMap with key-value pairs for settings
	private StringBuffer buffer;
	private HashMap<String, String> settings;
	
	private String xmlFileName;
	private static final String XML_NODE_NAME_SETTINGS = "settings";

	private SettingsXmlParser() {
		buffer = new StringBuffer();
		settings = new HashMap<String, String>();
	}
	
	private static synchronized SettingsXmlParser getInstance() {
		if (instance == null) {
			instance = new SettingsXmlParser();
		}
		return instance;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		
		// A file without the settings root must not count as loaded because an earlier one did.
		succesLoad = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Cleared on every start tag, so a stored value is only the text after the last opening
		// tag. For a leaf element that is its own text.
		buffer.setLength(0);
		
		if (XML_NODE_NAME_SETTINGS.equalsIgnoreCase(localName)) {
			// Cleared at the root so the map holds only this file's settings.
			settings.clear();
		}
	}

	/**
	 * Process the end of an XML element.
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Check if its the end of the root XML node or not
		if (XML_NODE_NAME_SETTINGS.equalsIgnoreCase(localName)) {
			succesLoad = true;
		} else {		
			// Every element other than the root is stored under its local name. A repeated name
			// keeps the last value.
			settings.put(localName, buffer.toString());
		}
	}

	/**
	 * Some XML content has been found.
	 */
	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {     
		// Collect the text of the current element
		buffer.append(ch, start, length);
	}
	
	/**
	 * Parse settings XML file
	 */
	private boolean parseSettings(AssetManager assets) {
		boolean success = false; 
        SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            SAXParser sp = spf.newSAXParser();
            ParserAdapter pa = new ParserAdapter(sp.getParser());
            pa.setContentHandler(this);
            
            try (InputStream is = assets.open(xmlFileName)) {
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
		 
	private HashMap<String, String> getSettings() {
		return settings;
	}
	
	public static HashMap<String, String> getSettingsFromFile(AssetManager manager, String settingsFileName) {
		SettingsXmlParser parser = getInstance();
	    // Must be set before parsing, since parseSettings opens this file.
	    parser.xmlFileName = settingsFileName;
		if (!parser.parseSettings(manager)) {
			throw new IllegalArgumentException("Settings file " + settingsFileName + " could not be loaded");
		}
		// The map is shared by all calls, and the next call clears and refills it.
		return parser.getSettings();
	}
}
