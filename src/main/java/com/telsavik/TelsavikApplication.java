/*
 * Sets up the shared image loader once per process and offers helpers for screen size and density.
 */
package com.telsavik;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class TelsavikApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // GameActivity clears the solution screenshot from its disk cache, and the finish screen
        // shows the screenshot through it.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline: at 480 dpi, 10 dp gives 10 * 480 / 160 = 30
     * px, kept as a float so nothing is rounded.
     */
    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }
}
