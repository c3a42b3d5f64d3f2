package com.telnonix.mobile.android.model;

import java.util.Comparator;

public class CommunicationComparator implements Comparator<Communication> {

    private static final CommunicationComparator instance = new CommunicationComparator();

    public static CommunicationComparator get() {
        return instance;
    }

    @Override
    public int compare(Communication object1, Communication object2) {
        // Newest first. If either date is null it returns 1 in both directions, so the ordering is
        // not consistent for such pairs.
        return object2.getCreatedAt()!=null&&object1.getCreatedAt()!=null?object2.getCreatedAt().compareTo(object1.getCreatedAt()):1;
    }
}
