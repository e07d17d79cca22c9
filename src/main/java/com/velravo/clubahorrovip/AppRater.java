/*
 * Builds a two-button dialog whose title and message are both formatted with the app's name; the
 * positive button hands the activity to Tools.application_openStorePage, which tries the store app
 * and falls back to the store web page, and the negative button has no listener, so it only
 * dismisses.
 */
package com.velravo.clubahorrovip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.velravo.clubahorrovip.tools.Tools;

/**
 * Offers to rate the app in the store, or to leave it for now.
 */
public class AppRater {

    public static void rate(final Activity activity) {
        String appName = activity.getString(R.string.app_name);
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.rate_title, appName))
                .setMessage(activity.getString(R.string.rate_message, appName))
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Tools.application_openStorePage(activity);
                    }
                })
                .setNegativeButton(R.string.rate_later, null)
                .show();
    }
}
