/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.telnonix.mobile.android.ui;

public class CheckInStoreFragment {
}
