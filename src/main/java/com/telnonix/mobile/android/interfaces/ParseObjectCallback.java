/*
 * Callback contract reporting either a single fetched ParseObject or the ParseException that ended
 * the task.
 */
package com.telnonix.mobile.android.interfaces;

import com.parse.ParseException;
import com.parse.ParseObject;

public interface ParseObjectCallback {
	public void onParseAsyncTaskComplete(ParseObject parseObj);
	public void onParseAsyncTaskError(ParseException e);

}
