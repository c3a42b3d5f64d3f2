/*
 * Maps a Parse "Communication" record to typed accessors for its promotion, branch,
 * correspondence, photo list, creator and offline timestamp, and builds the queries that load
 * these records. The static builders set filters, pointer includes and newest-first order on
 * createdAt. The find methods run a query through CommunicationFindCallback, which folds the SDK's
 * possibly repeated callbacks into doneOnce calls, and three of the four then sort with
 * CommunicationComparator before passing results on. The private createQuery filters on whoever is
 * the current user when it is built.
 */
package com.telnonix.mobile.android.model;

import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Communication ParseObject
 */
@ParseClassName("Communication")
public class Communication extends ParseObject {

    public Promotion getPromotion(){
        return (Promotion) get("promotion");
    }

    public Branch getBranch(){ return (Branch) get("branch"); }

    public Correspondence getCorrespondence(){
        return (Correspondence) get("correspondence");
    }

    /**
     * Unchecked cast of the stored list; returns null when no photo has been set, which setPhoto
     * relies on.
     */
    public ArrayList<Photo> getPhotos() { return (ArrayList<Photo>) get("photos");}

    public ParseUser getUser(){return getParseUser("createdBy");}

    public void setPromotion(Promotion promotion){
        put("promotion", promotion);
    }

    public void setCorrespondence(Correspondence correspondence){
        put("correspondence", correspondence);
    }

    /**
     * Appends one photo, starting a one-element list when none exists, then puts the list back
     * under "photos" so the field is marked changed; adding the same photo twice stores it twice.
     */
    public void setPhoto(Photo photo){
        ArrayList<Photo> photos = getPhotos();
        if(photos==null){
            photos = new ArrayList<>();
            photos.add(photo);
        }else {
            photos.add(photo);
        }
        put("photos",photos);
    }

    public void setUser(ParseUser user){
        put("createdBy",user);
    }

    public void setBranch(Branch b){
        put("branch", b);
    }

    public Integer getLastPhotoCount(){ return (Integer)get("lastPhotoCount"); }

    public void setOfflineTimeStamp(String offlineTimeStamp){
        put("offlineTimeStamp", offlineTimeStamp);
    }

    public String getOfflineTimeStamp() {
        return getString("offlineTimeStamp");
    }

    public static ParseQuery<Communication> createQueryWithOptions(Promotion promotion, ParseUser user, Branch branch){
        ParseQuery<Communication> query = new ParseQuery<>(Communication.class);
        query.include("promotion");
        query.include("correspondence");
        query.include("createdBy");
        query.include("branch");
        query.include("photos");
        query.whereEqualTo("promotion", promotion);
        query.whereEqualTo("branch", branch);
        query.addDescendingOrder("createdAt");
        return query;
    }

    public static ParseQuery<Communication> createQueryByBranches(Promotion promotion, List<Branch> branches){
        ParseQuery<Communication> query = new ParseQuery<>(Communication.class);
        query.include("promotion");
        query.include("correspondence");
        query.include("createdBy");
        query.include("branch");
        query.include("photos");
        query.whereEqualTo("promotion", promotion);
        // Matches any of the given branches; with three branches in the list, communications for
        // the promotion from all three come back together, newest first.
        query.whereContainedIn("branch", branches);
        query.addDescendingOrder("createdAt");
        return query;
    }

    /**
     * No pointers are included, so promotion, branch and the other references come back unfetched.
     */
    public static ParseQuery<Communication> createQuery(ParseUser user) {
        ParseQuery<Communication> query = new ParseQuery<>(Communication.class);
        query.whereEqualTo("createdBy", user);
        query.addDescendingOrder("createdAt");
        return query;
    }

    public static ParseQuery<Communication> createLightQuery(ParseUser user) {
        ParseQuery<Communication> query = new ParseQuery<>(Communication.class);
        // Caps the result at 1000 rows, the newest by createdAt given the order set below.
        query.setLimit(1000);
        query.whereEqualTo("createdBy", user);
        query.addDescendingOrder("createdAt");
        return query;
    }

    /**
     * Reads the current user at build time and reaches two levels into promotion, fetching product
     * and its principle too.
     */
    private static ParseQuery<Communication> createQuery() {
        ParseQuery<Communication> query = new ParseQuery<>(Communication.class);
        query.include("promotion");
        query.include("promotion.product");
        query.include("promotion.product.principle");
        query.include("correspondence");
        query.include("createdBy");
        query.include("branch");
        query.include("photos");
        query.whereEqualTo("createdBy", ParseUser.getCurrentUser());
        query.addDescendingOrder("createdAt");
        return query;
    }

    public static void findInBackground(final FindCallback<Communication> callback) {
        ParseQuery<Communication> query = createQuery();
        query.findInBackground(new CommunicationFindCallback() {
            @Override
            protected void doneOnce(List<Communication> objects, ParseException e) {
                if(objects != null){
                    // Re-sorts in memory; the comparator keeps newest first but moves any object
                    // without a createdAt to the front.
                    Collections.sort(objects, CommunicationComparator.get());
                }
                callback.done(objects, e);
            }
        });
    }

    /**
     * Forwards results unsorted, so the order is whatever the caller's query set.
     */
    public static void findInBackground(final FindCallback<Communication> callback, ParseQuery<Communication> query) {
        query.findInBackground(new CommunicationFindCallback() {
            @Override
            protected void doneOnce(List<Communication> objects, ParseException e) {
                callback.done(objects, e);
            }
        });
    }

    public static void findInBackground(final FindCallback<Communication> callback, int skipAmount) {
        ParseQuery<Communication> query = createQuery();
        // Page size is fixed at 10 and skipAmount is a page index: 0 reads rows 1-10, 2 skips 20
        // and reads rows 21-30.
        query.setLimit(10);
        query.setSkip(query.getLimit() * skipAmount);
        query.findInBackground(new CommunicationFindCallback() {
            @Override
            protected void doneOnce(List<Communication> objects, ParseException e) {
                if(objects != null){
                    Collections.sort(objects, CommunicationComparator.get());
                }
                callback.done(objects, e);
            }
        });
    }

    public static void findInBackgroundWithQuery(final FindCallback<Communication> callback, ParseQuery<Communication> query) {
        query.findInBackground(new CommunicationFindCallback() {
            @Override
            protected void doneOnce(List<Communication> objects, ParseException e) {

                if(objects != null){
                    Collections.sort(objects, CommunicationComparator.get());
                }
                callback.done(objects, e);
            }
        });
    }

    /**
     * A fresh instance is made for each query because its two flags track the calls for that one
     * query.
     */
    private static abstract class CommunicationFindCallback implements FindCallback<Communication> {
        /**
         * When a query's cache policy uses local data, the callback may get called twice: once with data from the cache,
         * then again with fresher data from the network. To avoid confusing developers, we only call this method once for
         * each query.
         */
        private boolean isCachedResult = true;
        private boolean calledCallback = false;

        protected abstract void doneOnce(List<Communication> communications, ParseException e);

        /**
         * A non-null list is passed on once, with its error dropped, and marks the callback used.
         * A null list on the first call is passed on only with an error other than CACHE_MISS; on
         * later calls it is passed on with whatever error it carries. That branch leaves
         * calledCallback false, so a later list can still arrive.
         */
        public void done(List<Communication> communications, ParseException e) {
            if (!calledCallback) {
                if (communications != null) {
                    calledCallback = true;
                    doneOnce(communications, null);
                } else if (!isCachedResult || (e != null && e.getCode() != ParseException.CACHE_MISS)) {
                    doneOnce(null, e);
                } 
            }
            // Runs after every call, so only the first call is treated as possibly coming from the
            // cache.
            isCachedResult = false;
        }
    }

}
