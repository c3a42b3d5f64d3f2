/*
 * Maps the Parse class "Reason" by its name and loads reasons newest first, from the local
 * datastore when AppStatus reports offline. Both loaders wrap the query in ReasonFindCallback.
 * getInBackground turns an empty result into an OBJECT_NOT_FOUND error, and toString returns the
 * name so a Reason displays as its name.
 */
package com.telnonix.mobile.android.model;

import android.content.Context;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.telnonix.mobile.android.AppStatus;

import java.util.List;

@ParseClassName("Reason")
public class Reason extends ParseObject{

	public String getName(){ return getString("name"); }
	
	private static ParseQuery<Reason> createQuery() {
		
		ParseQuery<Reason> query = new ParseQuery<Reason>(Reason.class);
		query.orderByDescending("createdAt");
		return query;
	}

	public static void findInBackground(Context context, final FindCallback<Reason> callback) {
		ParseQuery<Reason> query = createQuery();
		if(!AppStatus.getInstance(context).isOnline()){

			query.fromLocalDatastore();
		}
		query.findInBackground(new ReasonFindCallback() {

			@Override
			protected void doneOnce(List<Reason> reasons, ParseException e) {
				callback.done(reasons, e);
			}
		});
	}

	/**
	 * Unlike findInBackground, this does not switch to the local datastore when offline.
	 */
	public static void getInBackground(final String objectId,
			final GetCallback<Reason> callback) {
		ParseQuery<Reason> query = createQuery();
		query.whereEqualTo("objectId", objectId);
		query.findInBackground(new ReasonFindCallback() {

			@Override
			protected void doneOnce(List<Reason> reasons, ParseException e) {
				if (reasons != null) {
					if (reasons.size() < 1) {
						callback.done(
								null,
								new ParseException(
										ParseException.OBJECT_NOT_FOUND,
										"No reason with id " + objectId
												+ " was found."));
					} else {
						callback.done(reasons.get(0), e);
					}
				} else {
					callback.done(null, e);
				}
			}
		});
	}

	/**
	 * Forwards only the first non-null list; a null list is forwarded with its error.
	 */
	private static abstract class ReasonFindCallback implements
	FindCallback<Reason> {

		/**
		 * Starts false and is only ever set false, so a null result is never skipped and its error
		 * is always forwarded.
		 */
		private boolean isCachedResult = false;
		private boolean calledCallback = false;

		public void done(List<Reason> reasons, ParseException e) {
			if (!calledCallback) {
				if (reasons != null) {
					calledCallback = true;
					doneOnce(reasons, null);
				} else {
					// Only return an exception if the result is not retrieved from the
					// local datastore.
					if (!isCachedResult) {
						doneOnce(null, e);
					}
				}
			}

			// Future calls to done are not from a cache
			isCachedResult = false;
		}

		protected abstract void doneOnce(List<Reason> reasons, ParseException e);
	}

	public String toString(){
		// Returns null when name is unset.
		return getName();
	}
}
