/*
 * Shared singleton comparator that sorts branch instances newest first by createdAt; all three
 * list helpers in ScorecardBranchInstance use it to re-sort their results.
 */
package com.telnonix.mobile.android.model;

import java.util.Comparator;

public class ScorecardBranchInstanceComparator implements Comparator<ScorecardBranchInstance> {
    private static final ScorecardBranchInstanceComparator instance = new ScorecardBranchInstanceComparator();
    public static ScorecardBranchInstanceComparator get() { return instance; }

    @Override
    public int compare(ScorecardBranchInstance object1, ScorecardBranchInstance object2) {
        return object2.getCreatedAt().compareTo(object1.getCreatedAt());
    }
}
