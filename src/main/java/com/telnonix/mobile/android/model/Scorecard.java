/*
 * Maps the Parse class "Scorecard" (name, principle, branch strings, agency, range) and loads
 * scorecards ten at a time, newest first, with the principle included. Each loader runs its query
 * through ScorecardFindCallback and sorts any non-null list with ScorecardComparator before
 * passing it on. getInBackground reduces the list to its first element or an OBJECT_NOT_FOUND
 * error, and getUri and getScorecardId convert between a scorecard and a twoway URI with path
 * scorecard/<objectId>.
 */
package com.telnonix.mobile.android.model;

import android.net.Uri;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.Collections;
import java.util.List;

@ParseClassName("Scorecard")
public class Scorecard extends ParseObject {

	private static final String TAG = LogUtils.makeLogTag(Scorecard.class);

	public String getName() {
		return getString("name");
	}
	
	public void setName(String name) {
		put("name", name);
	}
	
	public Principle getPrinciple() {
		return (Principle) get("principle");
	}
	
	/**
	 * Typed as a list of strings, unlike Promotion's Branch list, so entries are read as plain
	 * strings.
	 */
	public List<String> getBranches() {
		return getList("branches");
	}
	
	public Agency getAgency() {
		return (Agency) get("agency");
	}
	
	/**
	 * getInt returns 0 when range is unset.
	 */
	public Integer getRange() {
		return getInt("range");
	}

	public static ParseQuery<Scorecard> createQuery() {
		ParseQuery<Scorecard> query = new ParseQuery<Scorecard>(
				Scorecard.class);
		query.include("principle");
		query.addDescendingOrder("createdAt");
		// Page size 10: the paging overload with pageCount 3 skips 30 rows.
		query.setLimit(10);
		return query;
	}

	public static void findInBackground(final FindCallback<Scorecard> callback) {
		ParseQuery<Scorecard> query = createQuery();

		query.findInBackground(new ScorecardFindCallback() {

			@Override
			protected void doneOnce(List<Scorecard> scorecards, ParseException e) {
				if (scorecards != null) {
					Collections.sort(scorecards, ScorecardComparator.get());
				}
				callback.done(scorecards, e);
			}
		});
	}

	/**
	 * Runs the caller's query unchanged, then sorts the list it gets back.
	 */
	public static void findInBackground(final FindCallback<Scorecard> callback, ParseQuery<Scorecard> query) {
		query.findInBackground(new ScorecardFindCallback() {

			@Override
			protected void doneOnce(List<Scorecard> scorecards, ParseException e) {
				if (scorecards != null) {
					Collections.sort(scorecards, ScorecardComparator.get());
				}
				callback.done(scorecards, e);
			}
		});
	}

	public static void findInBackground(final FindCallback<Scorecard> callback, int pageCount, ParseQuery<Scorecard> query) {

		// Changes the caller's query object: skip is pageCount times its limit.
		query.setSkip(pageCount * query.getLimit());

		query.findInBackground(new ScorecardFindCallback() {

			@Override
			protected void doneOnce(List<Scorecard> scorecards, ParseException e) {
				if (scorecards != null) {
					Collections.sort(scorecards, ScorecardComparator.get());
				}
				callback.done(scorecards, e);
			}
		});
	}

	public static void getInBackground(final String objectId,
			final GetCallback<Scorecard> callback) {
		ParseQuery<Scorecard> query = createQuery();
		// The objectId filter leaves at most one row, so createQuery's limit does not matter here.
		query.whereEqualTo("objectId", objectId);
		query.findInBackground(new ScorecardFindCallback() {

			@Override
			protected void doneOnce(List<Scorecard> scorecards, ParseException e) {
				if (scorecards != null) {
					if (scorecards.size() < 1) {
						callback.done(
								null,
								new ParseException(
										ParseException.OBJECT_NOT_FOUND,
										"No scorecard with id " + objectId
												+ " was found."));
					} else {
						// e is null here, because ScorecardFindCallback passes null with every
						// non-null list.
						callback.done(scorecards.get(0), e);
					}
				} else {
					callback.done(null, e);
				}
			}
		});
	}

	/**
	 * Logs every call, but passes only the first non-null list to doneOnce; a null first result is
	 * skipped only when its error is a cache miss.
	 */
	private static abstract class ScorecardFindCallback implements
	FindCallback<Scorecard> {

		/**
		 * True only until the first done call; every call sets it false.
		 */
		private boolean isCachedResult = true;
		/**
		 * Set once a list has been delivered, so later refreshes are ignored; errors do not set
		 * it.
		 */
		private boolean calledCallback = false;

		public void done(List<Scorecard> scorecards, ParseException e) {
			if (e != null) {
				LogUtils.LOGD(TAG, "ScorecardFindCallback done called with error: "
						+ e.getLocalizedMessage());
			} else {
				LogUtils.LOGD(TAG, "ScorecardFindCallback done called with scorecards size = "
						+ (scorecards != null ? scorecards.size() : "null"));
			}
			if (!calledCallback) {
				if (scorecards != null) {
					calledCallback = true;
					doneOnce(scorecards, null);
				} else {
					// Only skip an exception if it is a cache miss from the
					// local datastore.
					if (!isCachedResult || (e != null && e.getCode() != ParseException.CACHE_MISS)) {
						doneOnce(null, e);
					}
				}
			}

			// Future calls to done are not from a cache
			isCachedResult = false;
		}

		protected abstract void doneOnce(List<Scorecard> scorecards, ParseException e);
	}

	/**
	 * Needs exactly two path segments, the first "scorecard": scorecard/abc gives "abc", and any
	 * other shape throws RuntimeException.
	 */
	public static String getScorecardId(Uri scorecardUri) {
		List<String> pathSegments = scorecardUri.getPathSegments();
		if (pathSegments.size() != 2 || !"scorecard".equals(pathSegments.get(0))) {
			throw new RuntimeException("Invalid URI for scorecard: " + scorecardUri);
		}
		return pathSegments.get(1);
	}

	/**
	 * Builds scheme twoway with path scorecard/<objectId>, the shape getScorecardId parses back.
	 */
	public Uri getUri() {
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme("twoway");
		uriBuilder.path("scorecard/" + getObjectId());
		return uriBuilder.build();
	}
}
