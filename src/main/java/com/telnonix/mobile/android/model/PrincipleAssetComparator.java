/*
 * Orders principle assets by name ignoring case, through one shared stateless instance returned by
 * get.
 */
package com.telnonix.mobile.android.model;

import java.util.Comparator;

public class PrincipleAssetComparator implements Comparator<PrincipleAsset> {

    public static PrincipleAssetComparator get() {
        return instance;
    }

    @Override
    public int compare(PrincipleAsset object1, PrincipleAsset object2) {

        // Lower-casing both names makes beta sort before Gamma.
        return object1.getName().toLowerCase().compareTo(object2.getName().toLowerCase());
    }

    private static final PrincipleAssetComparator instance = new PrincipleAssetComparator();
}
