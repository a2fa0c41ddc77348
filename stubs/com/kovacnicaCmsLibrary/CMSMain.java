/*
 * Each method ignores its arguments: the queries return a fixed false or null, and nativeAdUsed
 * does nothing.
 */
package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.view.ViewGroup;

import com.kovacnicaCmsLibrary.models.ads.CMSAd;

/**
 * Stand-in for the ad service's entry point, which can't be had: no ad is ever ready or shown.
 */
public final class CMSMain {

    private CMSMain() {
    }

    public static boolean isADreadyForActionID(Activity activity, String actionId) {
        return false;
    }

    public static boolean showInterstitialForActionID(Activity activity, String actionId) {
        return false;
    }

    public static boolean showVideoRewardlForActionID(Activity activity, String actionId) {
        return false;
    }

    public static CMSAd getNativeAdForActionID(Activity activity, String actionId) {
        return null;
    }

    public static void nativeAdUsed(Activity activity, String adId) {
    }

    public static boolean shouldRemoveNativeAd() {
        return false;
    }

    public static ViewGroup bannerViewForActionID(Activity activity, String actionId) {
        return null;
    }
}
