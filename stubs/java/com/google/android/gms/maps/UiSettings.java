/*
 * Stand-in for Google Play services' UiSettings (com.google.android.gms.maps.UiSettings), written
 * from the app's calls: keeps the settings the app makes. The stand-in map has no controls or
 * gestures of its own.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mMyLocationButtonEnabled;
    private boolean mZoomControlsEnabled;
    private boolean mAllGesturesEnabled = true;
    private boolean mTiltGesturesEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        mAllGesturesEnabled = enabled;
        mTiltGesturesEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        mTiltGesturesEnabled = enabled;
    }
}
