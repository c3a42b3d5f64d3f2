/*
 * Static helpers that show the About and licence dialogs over the given activity. Each dialog has
 * a single OK button that only closes it.
 */
package com.telnonix.mobile.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import com.telnonix.mobile.android.R;

/**
 * The About and licence (EULA) dialogs of the options menu.
 */
public class HelpUtils {

    public static void showAbout(Activity activity) {
        // If the package lookup fails, the version stays blank and the dialog still shows.
        String version = "";
        try {
            version = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.title_about)
                .setMessage(activity.getString(R.string.about_body, activity.getString(R.string.app_name), version))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showEula(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.title_eula)
                .setMessage(R.string.eula_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
