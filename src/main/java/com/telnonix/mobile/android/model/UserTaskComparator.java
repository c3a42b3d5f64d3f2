/*
 * Orders UserTask objects by ascending getCreatedAt value; get() returns one shared instance that
 * has no fields of its own.
 */
package com.telnonix.mobile.android.model;

import java.util.Comparator;

public class UserTaskComparator implements Comparator<UserTask> {
   private static final UserTaskComparator instance = new UserTaskComparator();

   public static UserTaskComparator get() {
      return instance;
   }

   public int compare(UserTask lhs, UserTask rhs) {
      return lhs.getCreatedAt().compareTo(rhs.getCreatedAt());
   }

}
