/*
 * Saves and reads a single store code string in one private preferences file.
 */
package com.telnonix.mobile.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helper class for the saving the Retailer Store Code on Shared prefernces.
 */
public class SharedPreferencesUtils {

    public static void saveStoreCode(Context context, String storeCode) {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.telnonix.mobile.android.util", Context.MODE_PRIVATE);

        // apply updates memory at once and writes to disk later, so an immediate read sees the new
        // value; saving null removes the key.
        prefs.edit().putString("com.telnonix.mobile.android.util.storecode", storeCode).apply();
    }

    public static String getSoreCode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.telnonix.mobile.android.util", Context.MODE_PRIVATE);
        // Returns an empty string when no code has been saved or after null was saved.
        String code = prefs.getString("com.telnonix.mobile.android.util.storecode", "");
        return code;
    }
    
}
