/*
 * Stand-in for Google Play services' GeofenceStatusCodes
 * (com.google.android.gms.location.GeofenceStatusCodes): the codes the app maps to messages.
 */
package com.google.android.gms.location;

public final class GeofenceStatusCodes {

    public static final int GEOFENCE_NOT_AVAILABLE = 1000;
    public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
    public static final int GEOFENCE_TOO_MANY_PENDING_INTENTS = 1002;

    private GeofenceStatusCodes() {
    }
}
