/*
 * Stand-in for Google Play services' GooglePlayServicesUtil
 * (com.google.android.gms.common.GooglePlayServicesUtil), written from the app's calls. The
 * services are these stand-ins, built into the app, so they are always available.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
