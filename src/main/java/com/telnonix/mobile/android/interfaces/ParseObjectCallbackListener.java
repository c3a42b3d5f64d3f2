/*
 * Callback contract with one success method per result shape (grouped ParseObject lists, a
 * Boolean, a list of records, or grouped record lists) plus one error method.
 */
package com.telnonix.mobile.android.interfaces;

import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.HashMap;
import java.util.List;

public interface ParseObjectCallbackListener {
	public void onParseAsyncTaskComplete(HashMap<String, List<ParseObject>> mappedList);
	public void onParseAsyncTaskBooleanComplete(Boolean trueFalse);
	public void onParseAsyncTaskListComplete(List<HashMap<String, Object>> list);
	public void onParseAsyncTaskMapComplete(HashMap<String, List<HashMap<String, Object>>> mappedMap);
	public void onParseAsyncTaskError(ParseException e);
}
