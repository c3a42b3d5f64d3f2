/*
 * Declares a shared branch constant for store tabs.
 */
package com.telnonix.mobile.android.model;

public interface StoreTabInterface {
    /**
     * Interface fields are implicitly public, static and final, so this value is fixed at null.
     */
    public static Branch interFaceBranch = null;
}
