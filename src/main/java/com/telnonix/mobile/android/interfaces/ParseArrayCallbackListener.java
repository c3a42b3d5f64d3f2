/*
 * Callback contract for a background task that returns named lists of key-value records, or the
 * ParseException that stopped it.
 */
package com.telnonix.mobile.android.interfaces;

import com.parse.ParseException;

import java.util.HashMap;
import java.util.List;

public interface ParseArrayCallbackListener {
	public void onParseAsyncTaskComplete(HashMap<String, List<HashMap<String, Object>>> mappedArrays);
	public void onParseAsyncTaskError(ParseException e);
}
