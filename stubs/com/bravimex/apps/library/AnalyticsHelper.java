/*
 * Each call only writes a debug log line tagged AnalyticsHelper; trackEvent ignores its
 * interactive flag.
 */
package com.bravimex.apps.library;

import android.util.Log;

/**
 * Stand-in for the maker's library AnalyticsHelper. The analytics service can't be had here, so
 * each hit is only logged.
 */
public class AnalyticsHelper {
    private static final String TAG = "AnalyticsHelper";

    public void trackScreen(String screen, boolean newSession) {
        Log.d(TAG, "screen: " + screen + (newSession ? " (new session)" : ""));
    }

    public void trackInstall(String market) {
        Log.d(TAG, "install from " + market);
    }

    public void trackCustomScreen(String trackingId, String screen) {
        Log.d(TAG, "screen " + screen + " for " + trackingId);
    }

    public void trackEvent(String category, String action, String label, boolean interactive) {
        Log.d(TAG, "event: " + category + " / " + action + " / " + label);
    }

    public void trackProductImpression(String product, String market) {
        Log.d(TAG, "product impression: " + product + " on " + market);
    }

    public void trackProductTransaction(String product, String market, double price) {
        Log.d(TAG, "product transaction: " + product + " on " + market + " for " + price);
    }
}
