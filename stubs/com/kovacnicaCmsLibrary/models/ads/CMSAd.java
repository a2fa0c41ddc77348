/*
 * The getters return the constructor's values unchanged, while registerViewForInteraction does
 * nothing and mustIncludeView returns null for any arguments.
 */
package com.kovacnicaCmsLibrary.models.ads;

import android.app.Activity;
import android.view.View;

import java.util.List;

/**
 * Stand-in for the ad service's native ad, which can't be had: it only holds what the game shows.
 */
public class CMSAd {

    private final String adID;
    private final String name;
    private final String callToAction;
    private final String splashHorizontalLink;

    public CMSAd(String adID, String name, String callToAction, String splashHorizontalLink) {
        this.adID = adID;
        this.name = name;
        this.callToAction = callToAction;
        this.splashHorizontalLink = splashHorizontalLink;
    }

    public String getAdID() {
        return adID;
    }

    public String getName() {
        return name;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String splashHorizontalLink() {
        return splashHorizontalLink;
    }

    public void registerViewForInteraction(Activity activity, View adView, List<View> clickableViews) {
    }

    public View mustIncludeView(Activity activity) {
        return null;
    }
}
