/*
 * Shared singleton comparator that orders branch answers newest first by createdAt; compare swaps
 * the operands so later dates sort ahead of earlier ones.
 */
package com.telnonix.mobile.android.model;

import java.util.Comparator;

public class ScorecardBranchAnswerComparator implements Comparator<ScorecardBranchAnswer> {
    private static final ScorecardBranchAnswerComparator instance = new ScorecardBranchAnswerComparator();
    public static ScorecardBranchAnswerComparator get() { return instance; }

    @Override
    public int compare(ScorecardBranchAnswer object1, ScorecardBranchAnswer object2) {
        return object2.getCreatedAt().compareTo(object1.getCreatedAt());
    }
}
