package com.bravimex_apps.apeappsbillinglibrary;

import android.app.Activity;
import android.widget.Toast;

/**
 * Stand-in for the maker's billing library PremiumHelper. No store can be reached here, so the
 * user stays unpaid: removeAds only says so. Only a test's own call to completePurchase upgrades.
 */
public class PremiumHelper {
    private final Activity activity;
    private boolean isPremium = false;
    private onPremiumUpgradedListener listener;

    public interface onPremiumUpgradedListener {
        void onPremiumUpgraded(String marketplace);
    }

    public PremiumHelper(Activity activity, String platform, String paypalPremium, String gplaySubscription,
                         String gplayPremium, String amazonPremium) {
        this.activity = activity;
    }

    public void setOnPremiumUpgradedListener(onPremiumUpgradedListener listener) {
        this.listener = listener;
    }

    public boolean getIsPremium() {
        return isPremium;
    }

    public void removeAds() {
        Toast.makeText(activity, "The store can't be reached, so the purchase can't be made.", Toast.LENGTH_LONG).show();
    }

    /**
     * For tests only: the purchase the store would confirm.
     */
    public void completePurchase(String marketplace) {
        isPremium = true;
        if (listener != null) {
            listener.onPremiumUpgraded(marketplace);
        }
    }

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
