package com.bravimex.apps.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the maker's library FanmailHelper: opens the user's mail app addressed to the
 * studio.
 */
public class FanmailHelper {

    public static void PresentFanmail(Activity activity, String appName) {
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:fanmail@studio.example"));
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, appName + " Fan Mail");
        activity.startActivity(mailIntent);
    }
}
