/*
 * Reads and updates fields on the logged-in ParseUser: the user type, which is compared against
 * three string constants, and a token stored under firebaseToken. Every method needs a current
 * user.
 */
package com.telnonix.mobile.android.model;

import com.parse.ParseUser;
import com.telnonix.mobile.android.util.LogUtils;

public class User {

  private static final String TAG = LogUtils.makeLogTag(User.class);

  public static final String FIELD_USER = "FIELD-USER";
  public static final String POS_USER = "POS-USER";
  public static final String ISPY_USER = "ISPY-USER";

  public static String getUserType() {
    String userType = ParseUser.getCurrentUser().getString("userType");
    LogUtils.LOGD(TAG, "User type: " + userType);
    return userType;
  }

  public static boolean isUserType(String userType) {
    // The stored value is the receiver of equals, so the current user must have userType set.
    return getUserType().equals(userType);
  }

  public static void updateCurrentUser(String token) {
    ParseUser currentUser = ParseUser.getCurrentUser();
    currentUser.put("firebaseToken", token);
    // The save runs without a callback, so neither success nor failure reaches the caller.
    currentUser.saveInBackground();
  }

}
