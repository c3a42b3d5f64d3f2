/*
 * Callback contract for a background task that yields a list of ParseObject results or a
 * ParseException.
 */
package com.telnonix.mobile.android.interfaces;

import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;

public interface ParseObjectArrayCallbackListener{
	public void onParseAsyncTaskComplete(ArrayList<ParseObject> results);
	public void onParseAsyncTaskError(ParseException e);
}
