/*
 * Stand-in for Google Play services' MapsInitializer (com.google.android.gms.maps.MapsInitializer),
 * written from the app's calls. The stand-in map needs no set-up, so there is nothing to do.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
