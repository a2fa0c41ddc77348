/*
 * Reads the shipped settings.xml and levels.xml through the app's assets, and hand-made files
 * through an AssetManager over a temporary zip. Settings loading must fail with
 * IllegalArgumentException on a bad colour, a cut file or a missing file, and levels become one
 * int array for each non-empty level element.
 */
package com.telsavik.parsers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import com.telsavik.models.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /** Assets holding one file, packed as an APK the way aapt packs the app's own. */
    private static AssetManager assetsWith(String name, String text) throws Exception {
        File apk = File.createTempFile("assets", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // Entries sit under assets/, where the AssetManager looks for asset files.
            zip.putNextEntry(new ZipEntry("assets/" + name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        AssetManager assets = new AssetManager();
        // Only this zip is registered, so the manager holds the one file and nothing shipped.
        assets.addAssetPath(apk.getAbsolutePath());
        return assets;
    }

    private static AssetManager shippedAssets() {
        return RuntimeEnvironment.getApplication().getAssets();
    }

    @Test
    public void shippedSettingsFillSettings() {
        Settings settings = Settings.getInstance(shippedAssets());
        assertTrue(settings.isShowLoadingAfterCMSRestart());
        assertFalse(settings.isHomeNativeAdsEnabled());
        // Colours come back as ARGB ints with full alpha.
        assertEquals(0xFFFFD54F, settings.getHomeLevelNumberTextColor());
        assertEquals(0xFFFFFFFF, settings.getInGameLevelNumberTextColor());
        assertEquals(0xFF3A7BD5, settings.getNativeGameCtaBgdColor());
    }

    @Test
    public void badColourFailsSettingsConstruction() throws Exception {
        String shipped = new String(shippedAssets().open("settings.xml").readAllBytes(), StandardCharsets.UTF_8);
        // The constructor is used directly, so each call parses its own assets instead of reusing
        // an instance.
        Constructor<Settings> constructor = Settings.class.getDeclaredConstructor(AssetManager.class);
        constructor.setAccessible(true);
        // The unchanged text must parse, so the failure below comes from the edited colour alone.
        constructor.newInstance(assetsWith("settings.xml", shipped));
        try {
            // ZZ is not hex, so the colour can't be parsed.
            constructor.newInstance(assetsWith("settings.xml", shipped.replace(">1E2233<", ">1E22ZZ<")));
            throw new AssertionError("a bad colour was accepted");
        }
        catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
    }

    @Test
    public void cutOrMissingSettingsFileFailsLoading() throws Exception {
        String shipped = new String(shippedAssets().open("settings.xml").readAllBytes(), StandardCharsets.UTF_8);
        // Dropping the closing tag and what follows leaves the XML unfinished.
        AssetManager cut = assetsWith("settings.xml", shipped.substring(0, shipped.lastIndexOf("</settings>")));
        assertThrows(IllegalArgumentException.class, () -> SettingsXmlParser.getSettingsFromFile(cut, "settings.xml"));
        // These assets hold only levels.xml, so settings.xml is missing.
        AssetManager missing = assetsWith("levels.xml", "<levels></levels>");
        assertThrows(IllegalArgumentException.class, () -> SettingsXmlParser.getSettingsFromFile(missing, "settings.xml"));
    }

    @Test
    public void shippedLevelsBecomeIntArrays() {
        List<int[]> levels = LevelsXmlParser.getAllLevelsInfoFromFile(shippedAssets());
        assertEquals(3, levels.size());
        // Level 1's eight ints make two tubes of four balls; level 3 has twenty, which make five
        // tubes.
        assertArrayEquals(new int[]{1, 1, 1, 2, 2, 2, 2, 1}, levels.get(0));
        assertEquals(20, levels.get(2).length);
    }

    @Test
    public void emptyLevelElementAddsNoLevel() throws Exception {
        List<int[]> levels = LevelsXmlParser.getAllLevelsInfoFromFile(
                assetsWith("levels.xml", "<levels><level>1,2</level><level></level><level>3</level></levels>"));
        // The empty element is skipped, so the third element becomes index 1.
        assertEquals(2, levels.size());
        assertArrayEquals(new int[]{3}, levels.get(1));
    }
}
