/*
 * Stand-in for Google Play services' LocationServices
 * (com.google.android.gms.location.LocationServices), written from the app's calls.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
