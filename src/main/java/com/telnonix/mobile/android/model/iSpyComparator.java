/*
 * Orders iSpy objects newest first: compare checks rhs against lhs, which reverses createdAt
 * order; get() returns one shared instance.
 */
package com.telnonix.mobile.android.model;

import java.util.Comparator;

public class iSpyComparator implements Comparator<iSpy> {
   private static final iSpyComparator instance = new iSpyComparator();

   public static iSpyComparator get() {
      return instance;
   }

   public int compare(iSpy lhs, iSpy rhs) {
      return rhs.getCreatedAt().compareTo(lhs.getCreatedAt());
   }

}
