/*
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), written from the app's calls. It
 * keeps the user it is given and writes the user and each logged exception to the Android log.
 */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private static String sUserIdentifier;
    private static String sUserEmail;
    private static String sUserName;

    private Crashlytics() {
    }

    public static void setUserIdentifier(String identifier) {
        sUserIdentifier = identifier;
        Log.i(TAG, "user identifier: " + identifier);
    }

    public static void setUserEmail(String email) {
        sUserEmail = email;
        Log.i(TAG, "user email: " + email);
    }

    public static void setUserName(String name) {
        sUserName = name;
        Log.i(TAG, "user name: " + name);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "exception for user " + sUserIdentifier + " (" + sUserName + ", " + sUserEmail + ")",
                throwable);
    }
}
