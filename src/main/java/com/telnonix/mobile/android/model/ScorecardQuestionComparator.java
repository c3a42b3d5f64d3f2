/*
 * Orders scorecard questions newest first by creation time, through one shared stateless instance.
 */
package com.telnonix.mobile.android.model;

import java.util.Comparator;

public class ScorecardQuestionComparator implements Comparator<ScorecardQuestion> {

    /**
     * Holds no state, so a single instance can be shared by every sort.
     */
    private static final ScorecardQuestionComparator instance = new ScorecardQuestionComparator();

    public static ScorecardQuestionComparator get() {
        return instance;
    }

    @Override
    public int compare(ScorecardQuestion object1, ScorecardQuestion object2) {
        // Comparing the second question's date to the first's reverses natural order, so later
        // createdAt values come first. Both questions need a non-null createdAt, because compareTo
        // is called on it.
        return object2.getCreatedAt().compareTo(object1.getCreatedAt());
    }
}
