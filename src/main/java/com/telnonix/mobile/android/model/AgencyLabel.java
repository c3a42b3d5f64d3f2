package com.telnonix.mobile.android.model;

import android.content.Context;

import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;

import java.util.List;

@ParseClassName("AgencyLabel")
public class AgencyLabel extends ParseObject {
	
	public String getLabel() {
		return this.getString("label");
	}
	
	public String getReplaceTarget() {
		return this.getString("replaceTarget");
	}
	
	/**
	 * Requires a logged-in user; getCurrentUser returning null throws here. Only labels scoped to
	 * "app" for the user's agency are matched.
	 */
	private static ParseQuery<AgencyLabel> createQuery() {
		ParseQuery<AgencyLabel> query =new ParseQuery<AgencyLabel>(AgencyLabel.class);
		query.whereEqualTo("agency", ParseUser.getCurrentUser().get("agency"));
		query.whereEqualTo("scope", "app");
		return query;
	}
	
	/*****************************************************************************************************
	 * Fetch Data
	 ***************************************************************************/
	
	// Fetch Data
	public static void findInBackground(String pinName, final Context context, final FindCallback<AgencyLabel> callback) {
		// When offline, the query reads from the local pin instead of the network.
		ParseQuery<AgencyLabel> query = createQuery();
		if (!AppStatus.getInstance(context).isOnline()) {
			query.fromPin(pinName);
		}
			
		query.findInBackground(new AgencyLabelFindCallback() {
			
			@Override
			protected void doneOnce(List<AgencyLabel> objects, ParseException e) {
				callback.done(objects, e);
			}
			
			
		});
	}
	
	/**
	 * Forwards at most one non-null result. A null result reports the error, as the query sets no
	 * cache policy and done runs only once. The error is dropped
	 * once data has been delivered.
	 */
	private static abstract class AgencyLabelFindCallback implements FindCallback<AgencyLabel> {
		private boolean isCachedResult = false;
		private boolean calledCallback = false;

		@Override
		public void done(List<AgencyLabel> labels, ParseException e) {
			if (!calledCallback) {
				if (labels != null) {
					calledCallback = true;
					doneOnce(labels, null);				
				} else if (!isCachedResult) {
					doneOnce(null, e);
				}
			}
			// Set after every call; no invocation counts as a cached one.
			isCachedResult = false;
		}
		
		protected abstract void doneOnce(List<AgencyLabel> objects, ParseException e);
	}
}
