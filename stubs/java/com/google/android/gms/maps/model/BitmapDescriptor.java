/*
 * Stand-in for Google Play services' BitmapDescriptor
 * (com.google.android.gms.maps.model.BitmapDescriptor), as BitmapDescriptorFactory returns it: a
 * marker icon, here a colour hue in degrees.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float mHue;

    BitmapDescriptor(float hue) {
        mHue = hue;
    }

    public float getHue() {
        return mHue;
    }
}
