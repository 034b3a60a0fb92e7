/*
 * Creates one ApeAppsPromotion (given the application as its context) and one AnalyticsHelper when
 * the application starts. The getters return those same instances every time, so each screen that
 * reaches them through the Application shares them.
 */
package com.bravimex.radar.core;

import android.app.Application;

import com.bravimex.apps.library.AnalyticsHelper;
import com.bravimex.apps.library.ApeAppsPromotion;

/**
 * Holds the promotion and analytics helpers that the app's screens share.
 */
public class RadarApplication extends Application {
    private ApeAppsPromotion apeAppsPromotion;
    private AnalyticsHelper analyticsHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        apeAppsPromotion = new ApeAppsPromotion(this);
        analyticsHelper = new AnalyticsHelper();
    }

    public ApeAppsPromotion getApeAppsPromotion() {
        return apeAppsPromotion;
    }

    public AnalyticsHelper getAnalyticsHelper() {
        return analyticsHelper;
    }
}
