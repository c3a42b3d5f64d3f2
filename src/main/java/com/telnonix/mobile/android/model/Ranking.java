/*
 * Maps Parse "Ranking" rows (score, rank, user) and builds queries for rankings created since the
 * start of today or of yesterday. Each query is scoped to the current user's agency unless
 * removeAgencyCheck finds functionality listed for code "114". The findInBackground variants add a
 * user filter, read from a pin when offline, or run a caller's query. Each wraps the result in
 * RankingFindCallback, so at most one successful list reaches the caller; username, userId and
 * profilePhoto are plain Java fields, not Parse data.
 */
package com.telnonix.mobile.android.model;

import android.content.Context;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.ui.FunctionDB;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

@ParseClassName("Ranking")
public class Ranking extends ParseObject {

	/**
	 * Set only on this Java object, never through put, so saving does not store it and a query
	 * result leaves it null.
	 */
	private String username;

	private String userId;

	private String profilePhoto;

	public Number getScore(){
		return getNumber("score");
	}

	public void setScore(Number number){
		put("score",number);
	}

	public Number getRank(){
		return getNumber("rank");
	}

	public void setRank(Number number){
		put("rank",number);
	}

	public ParseUser getUser(){
		return getParseUser("user");
	}

	public void setUser(ParseUser user){
		put("user",user);
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getProfilePhoto() {
		return profilePhoto;
	}

	public void setProfilePhoto(String profilePhoto) {
		this.profilePhoto = profilePhoto;
	}

	private static ParseQuery<Ranking> createQuery(Context context) {

		// Start of today in the default time zone; createdAt must be strictly after it.
		Date dd = new DateTime().toDateMidnight().toDateTime().toDate();

		Agency agency = null;

		ParseUser user = ParseUser.getCurrentUser();
		if(user!=null){
			// With no current user, agency stays null and no agency filter is added.
			agency = (Agency)user.get("agency");

		}

		ParseQuery<Ranking> query = new ParseQuery<Ranking>(Ranking.class);
		query.include("user");
		query.addAscendingOrder("rank");
		if(agency!=null&&!removeAgencyCheck(context)){

			query.whereEqualTo("agency", agency);

		}
		// orderByDescending resets the sort keys set before it, so rows come highest score first
		// and the rank order above is replaced.
		query.orderByDescending("score");
		query.whereGreaterThan("createdAt", dd);
		return query;
	}
	public static ParseQuery<Ranking> createQueryYesterdayRankings(Context context) {

		// Start of yesterday, with no upper bound, so rows created today also match.
		Date dd = new DateTime().toDateMidnight().toDateTime().minusDays(1).toDate();

		Agency agency = null;

		ParseUser user = ParseUser.getCurrentUser();
		if(user!=null){
			agency = (Agency)user.get("agency");

		}

		ParseQuery<Ranking> query = new ParseQuery<Ranking>(Ranking.class);
		query.include("user");
		query.addAscendingOrder("rank");
		query.whereEqualTo("user", ParseUser.getCurrentUser());
		if(agency!=null&&!removeAgencyCheck(context)){

			query.whereEqualTo("agency", agency);

		}
		query.orderByDescending("score");
		query.whereGreaterThan("createdAt", dd);
		return query;
	}

	/**
	 * True when FunctionDB returns at least one entry for code "114"; callers then skip the agency
	 * filter. A new FunctionDB is opened on each call.
	 */
	private static boolean removeAgencyCheck(Context context){

		List<Functionality> functionalityList = new FunctionDB(context).getAllFunctionsCode("114");

		if(functionalityList.size()>0)
			return true;
		else
			return false;
	}

	public static void findInBackground(final FindCallback<Ranking> callback,
			Context context) {
		ParseQuery<Ranking> query = createQuery(context);
		query.findInBackground(new RankingFindCallback() {

			@Override
			protected void doneOnce(List<Ranking> rankings, ParseException e) {
				callback.done(rankings, e);
			}
		});
	}

	public static void findInBackground(Context context, String pinName,final FindCallback<Ranking> callback,
			ParseUser parseUser) {
		ParseQuery<Ranking> query = createQuery(context);
		// Offline, results come from the objects pinned under pinName.
		if(!AppStatus.getInstance(context).isOnline()){

			query.fromPin(pinName);
		}
		// Added after the offline switch, so the user filter applies to pinned results as well.
		query.whereEqualTo("user", parseUser);
		query.findInBackground(new RankingFindCallback() {



			@Override
			protected void doneOnce(List<Ranking> rankings, ParseException e) {
				callback.done(rankings, e);
			}
		});
	}

	public static void findInBackground(final FindCallback<Ranking> callback,
			ParseQuery<Ranking> query) {

		query.findInBackground(new RankingFindCallback() {

			@Override
			protected void doneOnce(List<Ranking> rankings, ParseException e) {
				callback.done(rankings, e);
			}
		});
	}

	public static void findInBackground(final FindCallback<Ranking> callback, ParseUser parseUser,
			Context context) {
		ParseQuery<Ranking> query = createQuery(context);
		query.whereEqualTo("user", parseUser);
		query.findInBackground(new RankingFindCallback() {

			@Override
			protected void doneOnce(List<Ranking> rankings, ParseException e) {
				callback.done(rankings, e);
			}
		});
	}

	public static void getInBackground(final String objectId,
			final GetCallback<Ranking> callback, Context context) {
		// Still limited to today's rows and the agency scope, so an older ranking gives
		// OBJECT_NOT_FOUND.
		ParseQuery<Ranking> query = createQuery(context);
		query.whereEqualTo("objectId", objectId);
		query.findInBackground(new RankingFindCallback() {

			@Override
			protected void doneOnce(List<Ranking> rankings, ParseException e) {
				if (rankings != null) {
					if (rankings.size() < 1) {
						callback.done(
								null,
								new ParseException(
										ParseException.OBJECT_NOT_FOUND,
										"No ranking with id " + objectId
												+ " was found."));
					} else {
						callback.done(rankings.get(0), e);
					}
				} else {
					callback.done(null, e);
				}
			}
		});
	}

	/**
	 * Same once-only rule as the other find callbacks: first non-null list wins, and a cache miss
	 * from the first call is ignored.
	 */
	private static abstract class RankingFindCallback implements
	FindCallback<Ranking> {

		/**
		 * True only until the first done call, so only a first-call cache miss is skipped.
		 */
		private boolean isCachedResult = true;
		private boolean calledCallback = false;

		public void done(List<Ranking> rankings, ParseException e) {
			if (!calledCallback) {
				if (rankings != null) {
					calledCallback = true;
					doneOnce(rankings, null);
				} else {
					// Only a cache miss from the local datastore is skipped; other
					// errors are returned.
					if (!isCachedResult || (e != null && e.getCode() != ParseException.CACHE_MISS)) {
						doneOnce(null, e);
					}
				}
			}

			// Future calls to done are not from a cache
			isCachedResult = false;
		}

		protected abstract void doneOnce(List<Ranking> rankings, ParseException e);
	}

}
