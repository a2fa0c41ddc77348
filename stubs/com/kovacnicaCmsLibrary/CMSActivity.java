package com.kovacnicaCmsLibrary;

import android.app.Activity;

/**
 * Stand-in for the ad service's base activity, which can't be had. The callbacks are empty hooks
 * for the game to override. onResume reports what the service reports once it has started and has
 * no start interstitial, so that the game's loading flow runs.
 */
public class CMSActivity extends Activity {

    private static final String START_ACTION_ID = "app_start";

    @Override
    protected void onResume() {
        super.onResume();
        cmsStarted();
        startInterstitialUnavaiableForActionID(START_ACTION_ID);
    }

    public void cmsStarted() {
    }

    public void nativeDidClick(String adId) {
    }

    public void bannerAvaiableForActionID(String actionId) {
    }

    public void bannerUnavaibleForActionID(String actionId) {
    }

    public void startInterstitialAvaiableForActionID(String actionId) {
    }

    public void startInterstitialUnavaiableForActionID(String actionId) {
    }

    public void takeoverADhiddenForActionID(String actionId) {
    }

    public void nativeAvaiableForActionID(String actionId) {
    }

    public void videoRewardedForActionID(String actionId) {
    }
}
