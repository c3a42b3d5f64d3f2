/*
 * Parse-backed record of an Android app release, with its version, notes, download file, download
 * counter and user list. findInBackground queries android builds, leaving out any whose excludes
 * list holds the current user's agency. It hands them to the caller sorted by AppBuildComparator,
 * with the highest version code first. A guard callback delivers at most one non-null list.
 */
package com.telnonix.mobile.android.model;

import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@ParseClassName("AppBuild")
public class AppBuild extends ParseObject {
	
	public String getAppVersion(){
		return this.getString("appVersion");
	}
	
	public Number getVersionCode(){
		return this.getNumber("versionCode");
	}
	
	public String getDeviceType(){
		return this.getString("deviceType");
	}
	
	public String getReleaseNotes(){
		return this.getString("releaseNotes");
	}
	
	public ParseFile getLocation(){
		return this.getParseFile("location");
	}
	
	/**
	 * Uses the Parse atomic increment, so the counter change is applied when the object is next
	 * saved.
	 */
	public void incrementDownloads(){
		this.increment("downloads");
	}
	
	/**
	 * Appends the user to the existing users array or starts a new one, then writes the whole list
	 * back under users; duplicates are not checked.
	 */
	public void setUser(ParseUser user){
		ArrayList<ParseUser> users = this.getUsers();
		
		if(users == null){
			users = new ArrayList<ParseUser>();
			users.add(user);
		} else {
			users.add(user);
		}
		
		this.put("users", users);
	}
	
	public ArrayList<ParseUser> getUsers(){
		return (ArrayList<ParseUser>) this.get("users");
	}
	
	private static ParseQuery<AppBuild> createQuery() {
		// Requires a logged-in user, because getCurrentUser is dereferenced directly.
		Agency agency = (Agency)ParseUser.getCurrentUser().get("agency");
		
		ParseQuery<AppBuild> query =new ParseQuery<AppBuild>(AppBuild.class);
		// Server order is newest created first, but doneOnce re-sorts the results by version code
		// before the caller sees them.
		query.addDescendingOrder("createdAt");
		query.include("users");
		query.whereEqualTo("deviceType", "android");

		if (agency != null) {
			// With no agency this filter is skipped and every android build matches.
			query.whereNotContainedIn("excludes", Arrays.asList(agency));
		}
		
		return query;
	}

	// Fetch Data
	public static void findInBackground(final FindCallback<AppBuild> callback) {
		ParseQuery<AppBuild> query = createQuery();
		query.findInBackground(new AppBuildFindCallback() {
			
			@Override
			protected void doneOnce(List<AppBuild> objects, ParseException e) {
				// Sorts in place before forwarding; on error objects is null and the sort is
				// skipped.
				if (objects != null) Collections.sort(objects, AppBuildComparator.get());
				callback.done(objects, e);
			}
		});
	}
	
	/**
	 * Delivers the first non-null list once. A null from the first call is skipped only as a
	 * cache miss; other nulls are reported as errors.
	 */
	private static abstract class AppBuildFindCallback implements FindCallback<AppBuild> {
		/**
		 * Starts true so that only the first invocation is treated as a possible cache read; it is
		 * cleared after every call.
		 */
		private boolean isCachedResult = true;
		private boolean calledCallback = false;

		@Override
		public void done(List<AppBuild> builds, ParseException e) {
			if (!calledCallback) {
				if (builds != null) {
					calledCallback = true;
					doneOnce(builds, null);				
				} else if (!isCachedResult || (e != null && e.getCode() != ParseException.CACHE_MISS)) {
					doneOnce(null, e);
				}
			}
			isCachedResult = false;
		}
		
		protected abstract void doneOnce(List<AppBuild> objects, ParseException e);
	}
	
}
