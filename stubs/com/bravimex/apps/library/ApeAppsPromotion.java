package com.bravimex.apps.library;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

/**
 * Stand-in for the maker's library ApeAppsPromotion: tells which store installed the app, links
 * to its store page and asks for a rating. The maker's update service can't be had here, so no
 * update is ever known.
 */
public class ApeAppsPromotion {
    private static final int RATE_EVERY_LAUNCHES = 5;
    private final Context context;

    public ApeAppsPromotion(Context context) {
        this.context = context;
    }

    /**
     * "2" when Google Play installed the app, "3" when the Amazon Appstore did, else "1".
     */
    public String getPlatform() {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        if ("com.android.vending".equals(installer)) {
            return "2";
        }
        if ("com.amazon.venezia".equals(installer)) {
            return "3";
        }
        return "1";
    }

    public String getMarketName() {
        String platform = getPlatform();
        if (platform.contentEquals("2")) {
            return "Google Play";
        }
        if (platform.contentEquals("3")) {
            return "Amazon Appstore";
        }
        return "Direct";
    }

    public String getShareURL() {
        String platform = getPlatform();
        if (platform.contentEquals("2")) {
            return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        }
        if (platform.contentEquals("3")) {
            return "https://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName();
        }
        return "http://www.studio.example/apps/" + context.getPackageName();
    }

    /**
     * Counts this launch and asks for a rating on every fifth one, until the user declines.
     */
    public void presentRateIfTime(Activity activity) {
        final SharedPreferences prefs = context.getSharedPreferences("ape_apps_promotion", Context.MODE_PRIVATE);
        int launches = prefs.getInt("launches", 0) + 1;
        prefs.edit().putInt("launches", launches).apply();
        if (launches % RATE_EVERY_LAUNCHES != 0 || prefs.getBoolean("never_rate", false)) {
            return;
        }
        showStoreDialog(activity, "Enjoying the app? Please rate it.", "Rate", "No thanks",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("never_rate", true).apply();
                    }
                });
    }

    public boolean updateReady() {
        return false;
    }

    public void presentUpdate(Activity activity) {
        showStoreDialog(activity, "A new version is available.", "Update", "Later", null);
    }

    /**
     * A dialog whose positive button opens the store page with ACTION_VIEW.
     */
    private void showStoreDialog(final Activity activity, String message, String open, String close,
                                 DialogInterface.OnClickListener onClose) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getShareURL())));
                    }
                })
                .setNegativeButton(close, onClose)
                .show();
    }
}
