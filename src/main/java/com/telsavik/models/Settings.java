/*
 * Loads display settings once from the settings.xml asset and keeps them in a single shared
 * instance. The constructor asks SettingsXmlParser for a key-to-string map. It turns YES values
 * into flags and hex strings into packed ARGB color ints, then empties the map. The settings form
 * three parallel groups (home, game, finish), each with an enable switch, background, title and
 * button colors, and button stroke and corner flags. A few standalone text colors follow. After
 * the first getInstance call, every getter just returns a stored field.
 */
package com.telsavik.models;

import android.content.res.AssetManager;
import android.graphics.Color;

import com.telsavik.parsers.SettingsXmlParser;

import java.util.HashMap;

public class Settings
{
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static Settings instance;

    private boolean showLoadingAfterCMSRestart;

    /**
     * Home group: an enable switch, colors as ARGB ints and two button-style flags. The game and
     * finish groups below follow the same layout.
     */
    private boolean homeNativeAdsEnabled;
    private int nativeHomeBgdColor;
    private int nativeHomeTitleColor;
    private int nativeHomeCtaTextColor;
    private int nativeHomeCtaBgdColor;
    private boolean nativeHomeCtaStroke;
    private int nativeHomeCtaStrokeColor;
    private boolean nativeHomeCtaRadius;

    private boolean inGameNativeAdsEnabled;
    private int nativeGameBgdColor;
    private int nativeGameTitleColor;
    private int nativeGameCtaTextColor;
    private int nativeGameCtaBgdColor;
    private boolean nativeGameCtaStroke;
    private int nativeGameCtaStrokeColor;
    private boolean nativeGameCtaRadius;

    private boolean levelFinishedNativeAdsEnabled;
    private int nativeFinishBgdColor;
    private int nativeFinishTitleColor;
    private int nativeFinishCtaTextColor;
    private int nativeFinishCtaBgdColor;
    private boolean nativeFinishCtaStroke;
    private int nativeFinishCtaStrokeColor;
    private boolean nativeFinishCtaRadius;

    /**
     * Most of these are read from keys whose names differ from the fields; for example,
     * homeLevelNumberTextColor comes from homeLevelNumberColor.
     */
    private int nativeAdsTextColor;
    private int homeLevelNumberTextColor;
    private int homeHelpsRemainingTextColor;
    private int homeTimeToRewardTextColor;
    private int inGameLevelNumberTextColor;

    /**
     * Reads every key from the settings.xml asset. A missing flag key yields null, which
     * equalsIgnoreCase treats as false. A missing color key becomes #null, and Color.parseColor
     * throws IllegalArgumentException, so no instance is created.
     */
    private Settings(AssetManager assetManager)
    {
        HashMap<String, String> settingsMap = SettingsXmlParser.getSettingsFromFile(assetManager, "settings.xml");
        // Only YES, in any letter case, gives true; NO, empty text or anything else gives false.
        showLoadingAfterCMSRestart = "YES".equalsIgnoreCase(settingsMap.get("showLoadingAfterCMSRestart"));

        homeNativeAdsEnabled = "YES".equalsIgnoreCase(settingsMap.get("nativeHome"));
        // Values are stored without the hash. A value of FF0000 becomes #FF0000 and parses to
        // 0xFFFF0000, opaque red. Eight digits are read alpha first, so 80FF0000 is partly
        // transparent red.
        nativeHomeBgdColor = Color.parseColor("#" + settingsMap.get("nativeHomeBgdColor"));
        nativeHomeTitleColor = Color.parseColor("#" + settingsMap.get("nativeHomeTitleColor"));
        nativeHomeCtaTextColor = Color.parseColor("#" + settingsMap.get("nativeHomeCtaTextColor"));
        nativeHomeCtaBgdColor = Color.parseColor("#" + settingsMap.get("nativeHomeCtaBgdColor"));
        nativeHomeCtaStroke = "YES".equalsIgnoreCase(settingsMap.get("nativeHomeCtaStroke"));
        // The stroke color is parsed even when the stroke flag is not YES, so the file must still
        // hold a valid color for it.
        nativeHomeCtaStrokeColor = Color.parseColor("#" + settingsMap.get("nativeHomeCtaStrokeColor"));
        nativeHomeCtaRadius = "YES".equalsIgnoreCase(settingsMap.get("nativeHomeCtaRadius"));

        // Each group's colors are parsed whether or not its enable switch is YES.
        inGameNativeAdsEnabled = "YES".equalsIgnoreCase(settingsMap.get("nativeGame"));
        nativeGameBgdColor = Color.parseColor("#" + settingsMap.get("nativeGameBgdColor"));
        nativeGameTitleColor = Color.parseColor("#" + settingsMap.get("nativeGameTitleColor"));
        nativeGameCtaTextColor = Color.parseColor("#" + settingsMap.get("nativeGameCtaTextColor"));
        nativeGameCtaBgdColor = Color.parseColor("#" + settingsMap.get("nativeGameCtaBgdColor"));
        nativeGameCtaStroke = "YES".equalsIgnoreCase(settingsMap.get("nativeGameCtaStroke"));
        nativeGameCtaStrokeColor = Color.parseColor("#" + settingsMap.get("nativeGameCtaStrokeColor"));
        nativeGameCtaRadius = "YES".equalsIgnoreCase(settingsMap.get("nativeGameCtaRadius"));

        levelFinishedNativeAdsEnabled = "YES".equalsIgnoreCase(settingsMap.get("nativeFinish"));
        nativeFinishBgdColor = Color.parseColor("#" + settingsMap.get("nativeFinishBgdColor"));
        nativeFinishTitleColor = Color.parseColor("#" + settingsMap.get("nativeFinishTitleColor"));
        nativeFinishCtaTextColor = Color.parseColor("#" + settingsMap.get("nativeFinishCtaTextColor"));
        nativeFinishCtaBgdColor = Color.parseColor("#" + settingsMap.get("nativeFinishCtaBgdColor"));
        nativeFinishCtaStroke = "YES".equalsIgnoreCase(settingsMap.get("nativeFinishCtaStroke"));
        nativeFinishCtaStrokeColor = Color.parseColor("#" + settingsMap.get("nativeFinishCtaStrokeColor"));
        nativeFinishCtaRadius = "YES".equalsIgnoreCase(settingsMap.get("nativeFinishCtaRadius"));

        nativeAdsTextColor = Color.parseColor("#" + settingsMap.get("nativeAdsTextColor"));
        // The key name differs from the field here, and the next three lines also use keys that
        // differ from their fields.
        homeLevelNumberTextColor = Color.parseColor("#" + settingsMap.get("homeLevelNumberColor"));
        homeHelpsRemainingTextColor = Color.parseColor("#" + settingsMap.get("helpsRemainingColor"));
        homeTimeToRewardTextColor = Color.parseColor("#" + settingsMap.get("timeToRewardColor"));
        inGameLevelNumberTextColor = Color.parseColor("#" + settingsMap.get("inGameLevelNumber"));

        // All values have already been copied into fields, so emptying the local map loses
        // nothing.
        settingsMap.clear();
    }

    /**
     * Only the first call reads the file, so any assetManager passed later is ignored. If that
     * first read throws, instance stays null and the next call tries again.
     */
    public static Settings getInstance(AssetManager assetManager)
    {
        if (instance == null)
        {
            instance = new Settings(assetManager);
        }

        return instance;
    }

    /**
     * True only if showLoadingAfterCMSRestart was YES in the file.
     */
    public boolean isShowLoadingAfterCMSRestart()
    {
        return showLoadingAfterCMSRestart;
    }

    /**
     * ARGB int read from the helpsRemainingColor key.
     */
    public int getHomeHelpsRemainingTextColor()
    {
        return homeHelpsRemainingTextColor;
    }

    public int getHomeLevelNumberTextColor()
    {
        return homeLevelNumberTextColor;
    }

    /**
     * ARGB int read from the timeToRewardColor key.
     */
    public int getHomeTimeToRewardTextColor()
    {
        return homeTimeToRewardTextColor;
    }

    /**
     * ARGB int read from the inGameLevelNumber key.
     */
    public int getInGameLevelNumberTextColor()
    {
        return inGameLevelNumberTextColor;
    }

    public boolean isHomeNativeAdsEnabled()
    {
        return homeNativeAdsEnabled;
    }

    public int getNativeHomeBgdColor()
    {
        return nativeHomeBgdColor;
    }

    public int getNativeHomeTitleColor()
    {
        return nativeHomeTitleColor;
    }

    public int getNativeHomeCtaTextColor()
    {
        return nativeHomeCtaTextColor;
    }

    public int getNativeHomeCtaBgdColor()
    {
        return nativeHomeCtaBgdColor;
    }

    /**
     * True only when nativeHomeCtaStroke was YES; the matching stroke color getter returns a
     * parsed color either way.
     */
    public boolean useNativeHomeCtaStroke()
    {
        return nativeHomeCtaStroke;
    }

    public int getNativeHomeCtaStrokeColor()
    {
        return nativeHomeCtaStrokeColor;
    }

    /**
     * True only when nativeHomeCtaRadius was YES in the file.
     */
    public boolean useNativeHomeCtaRadius()
    {
        return nativeHomeCtaRadius;
    }

    public int getNativeGameBgdColor()
    {
        return nativeGameBgdColor;
    }

    public int getNativeGameTitleColor()
    {
        return nativeGameTitleColor;
    }

    public int getNativeGameCtaTextColor()
    {
        return nativeGameCtaTextColor;
    }

    public int getNativeGameCtaBgdColor()
    {
        return nativeGameCtaBgdColor;
    }

    /**
     * True only when nativeGameCtaStroke was YES in the file.
     */
    public boolean useNativeGameCtaStroke()
    {
        return nativeGameCtaStroke;
    }

    public int getNativeGameCtaStrokeColor()
    {
        return nativeGameCtaStrokeColor;
    }

    public boolean useNativeGameCtaRadius()
    {
        return nativeGameCtaRadius;
    }

    public int getNativeFinishBgdColor()
    {
        return nativeFinishBgdColor;
    }

    public int getNativeFinishTitleColor()
    {
        return nativeFinishTitleColor;
    }

    public int getNativeFinishCtaTextColor()
    {
        return nativeFinishCtaTextColor;
    }

    public int getNativeFinishCtaBgdColor()
    {
        return nativeFinishCtaBgdColor;
    }

    /**
     * True only when nativeFinishCtaStroke was YES in the file.
     */
    public boolean useNativeFinishCtaStroke()
    {
        return nativeFinishCtaStroke;
    }

    public int getNativeFinishCtaStrokeColor()
    {
        return nativeFinishCtaStrokeColor;
    }

    public boolean useNativeFinishCtaRadius()
    {
        return nativeFinishCtaRadius;
    }

    public boolean isInGameNativeAdsEnabled()
    {
        return inGameNativeAdsEnabled;
    }

    public boolean isLevelFinishedNativeAdsEnabled()
    {
        return levelFinishedNativeAdsEnabled;
    }

    /**
     * Not tied to any one group; read from the nativeAdsTextColor key.
     */
    public int getNativeAdsTextColor()
    {
        return nativeAdsTextColor;
    }
}
