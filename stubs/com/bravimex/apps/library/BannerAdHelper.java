package com.bravimex.apps.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Stand-in for the maker's library BannerAdHelper. No ad network can be had here: the banner is
 * a plain placeholder view.
 */
public class BannerAdHelper {
    private final Activity activity;

    public BannerAdHelper(Activity activity, String platform, String apeMarketId, String admobBanner, String mobfox,
                          String amazon, String facebookBanner, String tapitBanner) {
        this.activity = activity;
    }

    /**
     * Puts one placeholder banner, the word "Advertisement" on the given colour, into the
     * container.
     */
    public void showBannerAndBlend(RelativeLayout container, int color) {
        TextView banner = new TextView(activity);
        banner.setText("Advertisement");
        banner.setGravity(Gravity.CENTER);
        banner.setPadding(0, 24, 0, 24);
        banner.setBackgroundColor(color);
        banner.setTextColor(Color.WHITE);
        container.addView(banner, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
