package com.bravimex.apps.library;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;

/**
 * Stand-in for the maker's library ThemeSetter, which no registry serves: colours an activity
 * from its theme colour, a "#RRGGBB" string.
 */
public class ThemeSetter {

    /**
     * Picks a no-title-bar AppCompat theme, light when dark text reads on the colour. Call it
     * before super.onCreate.
     */
    public static void setThemeNoTitlebar(Activity activity, String color) {
        if (getForegroundDark(color)) {
            activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        } else {
            activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_NoActionBar);
        }
    }

    /**
     * Colours the status and navigation bars with the darkened theme colour. Needs the window, so
     * call it after super.onCreate.
     */
    public static void setNavAndStatusBar(Activity activity, String color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int barColor = darkenColor(color);
            activity.getWindow().setStatusBarColor(barColor);
            activity.getWindow().setNavigationBarColor(barColor);
        }
    }

    /**
     * The colour with its brightness cut by a fifth, e.g. "#FFFFFF" gives #CCCCCC.
     */
    public static int darkenColor(String color) {
        float[] hsv = new float[3];
        Color.colorToHSV(Color.parseColor(color), hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    /**
     * True when the colour is light enough for dark text, by its perceived brightness.
     */
    public static boolean getForegroundDark(String color) {
        int c = Color.parseColor(color);
        return (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000 > 150;
    }
}
