package com.bravimex.apps.library;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import java.util.Random;

/**
 * Stand-in for the maker's library InterstitialHelper. No ad network can be had here: the
 * interstitial is a plain placeholder dialog.
 */
public class InterstitialHelper {
    private final Activity activity;
    private boolean shownOnce = false;

    public InterstitialHelper(Activity activity, String platform, String mobfox, String admobInterstitial,
                              String amazon, String facebookInterstitial, String tapitInterstitial) {
        this.activity = activity;
    }

    /**
     * The placeholder never fails to load, so there is no failure message to show or hide.
     */
    public void setShowNoMessages(boolean showNoMessages) {
    }

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void showInterstitial() {
        new AlertDialog.Builder(activity)
                .setTitle("Advertisement")
                .setPositiveButton("Close", null)
                .show();
    }

    /**
     * Shows the interstitial on one call in three, and only once for this helper.
     */
    public void chanceToShowOneTimeNonAdmobInterstitial() {
        if (!shownOnce && new Random().nextInt(3) == 0) {
            shownOnce = true;
            showInterstitial();
        }
    }
}
