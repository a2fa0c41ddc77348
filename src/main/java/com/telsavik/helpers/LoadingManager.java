/*
 * One shared instance remembers the activity and the start action id from cmsStarted, so the later
 * availability callbacks can close the dialog and, when an interstitial exists, show it on that
 * same activity.
 */
package com.telsavik.helpers;

import android.app.Activity;
import android.app.ProgressDialog;

import com.kovacnicaCmsLibrary.CMSMain;
import com.telsavik.R;

/**
 * Covers the activity with a loading dialog from the ad service's start until it answers whether
 * a start interstitial is available.
 */
public class LoadingManager {

    private static LoadingManager instance;

    private Activity activity;
    private String startActionId;
    private ProgressDialog loadingDialog;

    private LoadingManager() {
    }

    public static synchronized LoadingManager getInstance() {
        if (instance == null) {
            instance = new LoadingManager();
        }
        return instance;
    }

    public void cmsStarted(Activity activity, String startActionId, boolean showLoading) {
        this.activity = activity;
        this.startActionId = startActionId;
        if (showLoading) {
            // Dismissing any earlier dialog first keeps only one on screen when the service starts
            // again.
            hideLoading();
            loadingDialog = new ProgressDialog(activity);
            loadingDialog.setMessage(activity.getString(R.string.loading));
            // Not cancelable, so only an availability answer can close it.
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
    }

    /**
     * Relies on cmsStarted having run first, since that call supplies the activity and action id
     * used here.
     */
    public void startInterstitialAvaiableForActionID() {
        hideLoading();
        CMSMain.showInterstitialForActionID(activity, startActionId);
    }

    public void startInterstitialUnavaiableForActionID() {
        hideLoading();
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
