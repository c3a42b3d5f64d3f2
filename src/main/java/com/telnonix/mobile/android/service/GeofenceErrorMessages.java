/*
 * Turns a geofencing status code from Google Play services into a message from the app's string
 * resources.
 */
package com.telnonix.mobile.android.service;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.location.GeofenceStatusCodes;
import com.telnonix.mobile.android.R;

public class GeofenceErrorMessages {

    // Private constructor for utility class
    private GeofenceErrorMessages() {}

    public static String getErrorString(Context context, int errorCode) {
        Resources mResources = context.getResources();
        // Only three codes have their own message. Any other value, success included, gets the
        // unknown-error string, so an unlisted status code still yields text.
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return mResources.getString(R.string.geofence_not_available);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return mResources.getString(R.string.geofence_too_many_geofences);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return mResources.getString(R.string.geofence_too_many_pending_intents);
            default:
                return mResources.getString(R.string.unknown_geofence_error);
        }
    }
}
