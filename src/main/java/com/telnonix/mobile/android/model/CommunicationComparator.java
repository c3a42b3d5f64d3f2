package com.telnonix.mobile.android.model;

import java.util.Comparator;

public class CommunicationComparator implements Comparator<Communication> {

    private static final CommunicationComparator instance = new CommunicationComparator();

    public static CommunicationComparator get() {
        return instance;
    }

    @Override
    public int compare(Communication object1, Communication object2) {
        // Newest first. Communications without a date are placed before those that have one.
        if (object1.getCreatedAt()==null) return object2.getCreatedAt()==null?0:-1;
        if (object2.getCreatedAt()==null) return 1;
        return object2.getCreatedAt().compareTo(object1.getCreatedAt());
    }
}
