/*
 * Maps Checkin rows of the Parse backend, builds queries for the current user's check-ins, and
 * fetches them in the background. Every query filters createdBy on ParseUser.getCurrentUser() and
 * sorts newest first. The branch variants limit the result to one row, so they return the latest
 * check-in at a branch. Results go through CheckinFindCallback, which passes the first non-null
 * list on once and drops a cache miss on the first pass.
 */
package com.telnonix.mobile.android.model;

import android.net.Uri;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

@ParseClassName("Checkin")
public class Checkin extends ParseObject {
    public Branch getBranch(){
        return (Branch)get("branch");
    }

    public ParseUser getCreatedBy(){
        return getParseUser("createdBy");
    }

    public ParseGeoPoint getGeoLocation(){
        return getParseGeoPoint("geoLocation");
    }

    public void setBranch(Branch value){
        put("branch",value);
    }

    public void setCheckinType(String value){

        put("checkinType",value);

    }

    public void setCreatedBy(ParseUser value){
        put("createdBy",value);
    }

    public void setGeoLocation(ParseGeoPoint value){
        put("geoLocation",value);
    }

    /**
     * Returns the ten most recent check-ins of the current user, with creator and branch included.
     */
    public static ParseQuery<Checkin> createQuery() {
        ParseQuery<Checkin> query = new ParseQuery<Checkin>(Checkin.class);
        query.include("createdBy");
        query.include("branch");
        query.whereEqualTo("createdBy",ParseUser.getCurrentUser());
        query.addDescendingOrder("createdAt");
        query.setLimit(10);
        return query;
    }

    /**
     * Returns the single latest check-in by the current user at the given branch, with creator and
     * branch fetched.
     */
    public static ParseQuery<Checkin> createQuery(Branch branchObject) {
        ParseQuery<Checkin> query = new ParseQuery<Checkin>(Checkin.class);
        query.include("createdBy");
        query.include("branch");
        query.whereEqualTo("createdBy",ParseUser.getCurrentUser());
        query.whereEqualTo("branch",branchObject);
        query.addDescendingOrder("createdAt");
        query.setLimit(1);
        return query;
    }

    /**
     * Uses the same filter and limit as createQuery(Branch) but without includes, so branch and
     * createdBy come back as unfetched pointers.
     */
    public static ParseQuery<Checkin> createLightQuery(Branch branchObject) {
        ParseQuery<Checkin> query = new ParseQuery<Checkin>(Checkin.class);
        query.whereEqualTo("createdBy",ParseUser.getCurrentUser());
        query.whereEqualTo("branch",branchObject);
        query.addDescendingOrder("createdAt");
        query.setLimit(1);
        return query;
    }

    /**
     * Calls getPathSegments on uri directly, so a null uri throws NullPointerException. The path
     * must be exactly checkin/<id>, or a RuntimeException is thrown.
     */
    public static String getCheckinId(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() != 2 || !"checkin".equals(path.get(0))) {
            throw new RuntimeException("Invalid URI for checkin: " + uri);
        }
        return path.get(1);
    }
    
    public Uri getUri(){
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("twoway");
		builder.path("checkin/" + getObjectId());
		return builder.build();
	}
    
    public static void findInBackground(final FindCallback<Checkin> callback) {
        ParseQuery<Checkin> query = createQuery();
        query.findInBackground(new CheckinFindCallback() {
            
            protected void doneOnce(List<Checkin> checkins, ParseException e) {
                callback.done(checkins, e);
            }
        });
    }

    /**
     * Runs a caller-built raw query as it is; no limit, paging or user filter is added here.
     */
    public static void findInBackground(final FindCallback<Checkin> callback, ParseQuery query) {
        query.findInBackground(new CheckinFindCallback() {

            protected void doneOnce(List<Checkin> checkins, ParseException e) {
                callback.done(checkins, e);
            }
        });

    }
    
    
    /**
     * Builds on createQuery, so it only finds a check-in created by the current user. An empty
     * list becomes an OBJECT_NOT_FOUND error, and a null list passes the received error through.
     */
    public static void getInBackground(final String objectId, final GetCallback<Checkin> callback) {
        ParseQuery<Checkin> query = createQuery();
        query.whereEqualTo("objectId", objectId);

        query.findInBackground(new CheckinFindCallback() {
            
            protected void doneOnce(List<Checkin> checkins, ParseException e) {
                if (checkins != null) {
                    if (checkins.size() < 1) {
                        callback.done(null, new ParseException(ParseException.OBJECT_NOT_FOUND,"No checkin with id " + objectId + " was found."));
                    } else {
                        callback.done(checkins.get(0), e);
                    }
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    private static abstract class CheckinFindCallback implements FindCallback<Checkin> {
        private boolean isCachedResult = true;
        private boolean calledCallback = false;
        
        /**
         * On the first call, a null is forwarded only with a non-null error other than CACHE_MISS;
         * on later calls, a null is always forwarded. Forwarding a null leaves calledCallback
         * false, so a later list can still arrive.
         */
        public void done(List<Checkin> checkins, ParseException e) {
            if (!calledCallback) {
                if (checkins != null) {
                    calledCallback = true;
                    doneOnce(checkins, null);
                } else if (!isCachedResult || (e != null && e.getCode() != ParseException.CACHE_MISS)) {
                    doneOnce(null, e);
                }
            }
            isCachedResult = false;
        }
        
        protected abstract void doneOnce(List<Checkin> checkins, ParseException e);
    }
}
