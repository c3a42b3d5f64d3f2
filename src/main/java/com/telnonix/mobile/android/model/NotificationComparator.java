/*
 * Singleton comparator that orders notifications newest first by createdAt.
 */
package com.telnonix.mobile.android.model;

import java.util.Comparator;

public class NotificationComparator implements Comparator<Notification> {

    private static final NotificationComparator instance = new NotificationComparator();

    public static NotificationComparator get() {
        return instance;
    }

    @Override
    public int compare(Notification object1, Notification object2) {
        // Both objects need a createdAt; swapping the operands gives descending order.
        return object2.getCreatedAt().compareTo(object1.getCreatedAt());
    }
}
