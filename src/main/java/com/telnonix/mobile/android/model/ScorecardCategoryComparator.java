package com.telnonix.mobile.android.model;

import java.util.Comparator;

/**
 * Orders categories newest first by creation time. Both objects must be saved, or compareTo throws
 * on a null date.
 */
public class ScorecardCategoryComparator implements Comparator<ScorecardCategory> {
    private static final ScorecardCategoryComparator instance = new ScorecardCategoryComparator();
    public static ScorecardCategoryComparator get() { return instance; }

    @Override
    public int compare(ScorecardCategory object1, ScorecardCategory object2) {
        return object2.getCreatedAt().compareTo(object1.getCreatedAt());
    }
}
