/*
 * Parse-backed menu entry for an app function, with code, name, image, user type, menu position
 * and tier, all read as strings. findInBackground loads entries whose isDeleted is false, ordered
 * by menuOrder ascending. It forwards the outcome through a guard callback that delivers at most
 * one non-null list.
 */
package com.telnonix.mobile.android.model;

import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

@ParseClassName("AppFunctionality")
public class AppFunctionality extends ParseObject {
	
	public String getCode() {
		return this.getString("Code");
	}
	public String getName() {
		return this.getString("Name");
	}
	public String getImageName() {
		return this.getString("imageName");
	}
	
	public String getUserType() {
		return this.getString("UserType");
	}
	
	public String getMenuNumber() {
		return this.getString("MenuNumber");
	}
	
	public String getMenuOrder() {
		return this.getString("menuOrder");
	}

	public String getTier() {
		return this.getString("tier");
	}

	/*****************************************************************************************************
	 * Fetch Data
	 ***************************************************************************/
	
	public static void findInBackground(final FindCallback<AppFunctionality> callback) {
		ParseQuery<AppFunctionality> query =new ParseQuery<AppFunctionality>(AppFunctionality.class);
		query.addAscendingOrder("menuOrder");
		// Hides entries marked as deleted.
		query.whereEqualTo("isDeleted", false);
		query.findInBackground(new AppFunctionalityFindCallback() {
			
			@Override
			protected void doneOnce(List<AppFunctionality> objects, ParseException e) {
				callback.done(objects, e);
			}
			
		});
	}
 
	/**
	 * Passes the first non-null result once. A null from the first call is ignored only as a
	 * cache miss; any other error is reported.
	 */
	private static abstract class AppFunctionalityFindCallback implements FindCallback<AppFunctionality> {
		/**
		 * Starts true so that the first invocation is treated as a possible cache read; it is
		 * reset to false after each call.
		 */
		private boolean isCachedResult = true;
		private boolean calledCallback = false;

		@Override
		public void done(List<AppFunctionality> data, ParseException e) {
			// Once a list has been delivered, every later call is ignored, including errors.
			if (!calledCallback) {
				if (data != null) {
					calledCallback = true;
					doneOnce(data, null);				
				} else if (!isCachedResult || (e != null && e.getCode() != ParseException.CACHE_MISS)) {
					doneOnce(null, e);
				}
			}
			isCachedResult = false;
		}
		
		protected abstract void doneOnce(List<AppFunctionality> objects, ParseException e);
	}
}
