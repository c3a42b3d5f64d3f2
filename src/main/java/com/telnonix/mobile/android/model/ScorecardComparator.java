/*
 * Shared singleton comparator that orders scorecards newest first by createdAt, comparing the
 * second operand's date against the first's.
 */
package com.telnonix.mobile.android.model;

import java.util.Comparator;

public class ScorecardComparator implements Comparator<Scorecard> {
    private static final ScorecardComparator instance = new ScorecardComparator();
    public static ScorecardComparator get() { return instance; }

    @Override
    public int compare(Scorecard object1, Scorecard object2) {
        return object2.getCreatedAt().compareTo(object1.getCreatedAt());
    }
}
