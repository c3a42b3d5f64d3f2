/*
 * Stand-in for Google Play services' BitmapDescriptorFactory
 * (com.google.android.gms.maps.model.BitmapDescriptorFactory), written from the app's calls: a
 * default marker of a given hue (degrees on the colour wheel; the app uses 0 as red and 240 as
 * blue).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static final float HUE_RED = 0f;
    public static final float HUE_BLUE = 240f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
