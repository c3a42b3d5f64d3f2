/*
 * Builds log tags as a prefix plus the class's simple name, cut to 23 characters, and writes debug
 * messages.
 */
package com.telnonix.mobile.android.util;

import android.util.Log;

/**
 * Log tags and debug logging for the app's classes.
 */
public class LogUtils {

	private static final String LOG_PREFIX = "twoway_";
	private static final int MAX_LOG_TAG_LENGTH = 23;

	public static String makeLogTag(Class<?> cls) {
		String tag = LOG_PREFIX + cls.getSimpleName();
		return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
	}

	public static void LOGD(String tag, String message) {
		// String.valueOf turns a null message into "null".
		Log.d(tag, String.valueOf(message));
	}
}
