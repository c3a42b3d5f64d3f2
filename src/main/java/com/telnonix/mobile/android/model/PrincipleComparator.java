/*
 * Orders principles by name ignoring case, through one shared stateless instance returned by get.
 */
package com.telnonix.mobile.android.model;

import java.util.Comparator;

public class PrincipleComparator implements Comparator<Principle> {

    public static PrincipleComparator get() {
        return instance;
    }

    @Override
    public int compare(Principle object1, Principle object2) {
        // Lower-casing both names makes apple sort before Banana.
        return object1.getName().toLowerCase().compareTo(object2.getName().toLowerCase());
    }

    private static final PrincipleComparator instance = new PrincipleComparator();
}
