package com.telnonix.mobile.android.util;

import android.content.Context;
import android.location.Location;

import com.telnonix.mobile.android.R;

/**
 * Defines app-wide constants and utilities
 */
public final class LocationUtils {

    // Debugging tag for the application
    public static final String APPTAG = "2way";

    // Request code to use when launching the resolution activity
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    // Milliseconds per second
    public static final int MILLISECONDS_PER_SECOND = 1000;

    // Update frequency in seconds
    public static final int UPDATE_INTERVAL_IN_SECONDS = 5;
    // The fastest update frequency, in seconds
    public static final int FAST_CEILING_IN_SECONDS = 1;
    // Update frequency in milliseconds
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS =
            MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;

    // A fast frequency ceiling in milliseconds
    public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS =
            MILLISECONDS_PER_SECOND * FAST_CEILING_IN_SECONDS;

    // Create an empty string for initializing strings
    public static final String EMPTY_STRING = new String();

    // Shared Preferences repository name
    public static final String SHARED_PREFERENCES = "com.telnonix.mobile.android.location.SHARED_PREFERENCES";

    // Key for storing location update information in shared preferences
    public static final String KEY_UPDATES_REQUESTED = "com.telnonix.mobile.android.location.KEY_UPDATES_REQUESTED";


    /*
     * Returns the formatted lat/long string from the current Location, or
     * an empty string if the Location is not defined
     */
    public static String getLatLng(Context context, Location currentLocation) {

        // If the current location is defined
        if (null != currentLocation) {
            // The latitude_longitude resource must take two double format arguments in this order.
            return context.getString(
                    R.string.latitude_longitude,
                    currentLocation.getLatitude(),
                    currentLocation.getLongitude());
        // The current location isn't defined
        } else {
            return EMPTY_STRING;
        }
    }

    public static final String METERS_SYMBOL = "m";
    public static final String KILOMETERS_SYMBOL = "km";

    // Length in meters that's equivalent to 1 km
    private static final float METERS_IN_ONE_KILOMETER = 1000;
    /*
     * This method formats displayed distance in two different ways based on the
     * passed in argument distanceMeters. If distance is at most 1000 meters, it is
     * formatted to meters e.g. 999.0 m. If distance is greater than 1000 meters,
     * it is formatted to kilometers - e.g. 1.1 km, or 1.8 km.
     */
    public static String formatDistance(float distanceMeters) {
        String distance = new String();

        // Exactly 1000 stays in meters as "1000.0 m", while 1500 gives "1.5 km".
        if (distanceMeters > METERS_IN_ONE_KILOMETER) {
            float distanceKM = distanceMeters / METERS_IN_ONE_KILOMETER;
            // String.format uses the default locale, so the decimal separator may be a comma.
            distance = String.format("%.1f %s", distanceKM, KILOMETERS_SYMBOL);
        } else {
            distance = String.format("%.1f %s", distanceMeters, METERS_SYMBOL);
        }

        return distance;
    }


}
