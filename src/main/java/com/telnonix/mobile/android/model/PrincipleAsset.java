/*
 * Maps the PrincipleAsset Parse class, a file that belongs to one principle, and builds the
 * queries that fetch assets with their principle pointer included. Assets are found by id, all at
 * once, a page at a time, or through a caller-built query such as those from
 * createQueryByPrinciple and createQueryByPrinciples. Every find goes through
 * PrincipleAssetFindCallback, and the three list finders re-sort by name ignoring case before the
 * caller sees the list. getUri and getPrincipleAssetId write and read the path
 * principleasset/<objectId>.
 */
package com.telnonix.mobile.android.model;

import android.net.Uri;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Collections;
import java.util.List;

/**
 * The representation of an asset file for a Principle
 */

@ParseClassName("PrincipleAsset")
public class PrincipleAsset extends ParseObject {
    public ParseFile getFile() {
        return getParseFile("file");
    }

    public void setFile(ParseFile value) {
        put("file", value);
    }

    public Principle getPrinciple() {
        return (Principle) get("principle");
    }

    public void setPrinciple(Principle value) {
        put("principle", value);
    }

    /**
     * Returns null when the object has no name key, instead of reading it.
     */
    public String getName() {

        if (containsKey("name")) {
            return getString("name");
        } else {
            return null;
        }
    }

    public String getFileUrl() {
        return getString("fileUrl");
    }

    public String getFileType() {
        return getString("fileType");
    }

    /**
     * The server sorts by name descending; the list finders below replace that with an ascending
     * sort.
     */
    private static ParseQuery<PrincipleAsset> createQuery() {
        ParseQuery<PrincipleAsset> query = new ParseQuery<PrincipleAsset>(
                PrincipleAsset.class);
        query.include("principle");
        query.addDescendingOrder("name");
        return query;
    }

    public static ParseQuery<PrincipleAsset> createQueryByPrinciple(Principle principle) {
        ParseQuery<PrincipleAsset> query = new ParseQuery<PrincipleAsset>(
                PrincipleAsset.class);
        query.include("principle");
        query.whereEqualTo("principle", principle);
        query.addDescendingOrder("name");
        return query;
    }

    /**
     * Matches assets whose principle is any of the given principles, up to 1000 of them.
     */
    public static ParseQuery<PrincipleAsset> createQueryByPrinciples(List<Principle> principles) {
        ParseQuery<PrincipleAsset> query = new ParseQuery<PrincipleAsset>(
                PrincipleAsset.class);
        query.include("principle");
        query.whereContainedIn("principle", principles);
        query.addDescendingOrder("name");
        query.setLimit(1000);
        return query;
    }

    /**
     * Throws an unchecked RuntimeException unless the path is exactly principleasset followed by
     * one id segment.
     */
    public static String getPrincipleAssetId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        boolean ok = true;
        if (segments.size() != 2) {
            ok = false;
        } else if (!"principleasset".equals(segments.get(0))) {
            ok = false;
        }
        if (!ok) {
            throw new RuntimeException("Invalid URI for principle: " + uri);
        }
        return segments.get(1);
    }

    public Uri getUri() {
        Uri.Builder b = new Uri.Builder();
        b.scheme("twoway");
        b.path("principleasset/" + getObjectId());
        return b.build();
    }

    public static void getInBackground(String objectId, final GetCallback<PrincipleAsset> callback) {
        ParseQuery<PrincipleAsset> query = createQuery();
        query.whereEqualTo("objectId", objectId);
        query.findInBackground(new PrincipleAssetFindCallback() {
            protected void doneOnce(List<PrincipleAsset> asset, ParseException e) {
                if (asset != null) {
                    // An empty result becomes an OBJECT_NOT_FOUND error naming the id; a hit
                    // passes the first asset with a null error.
                    if (asset.size() < 1) {
                        callback.done(null, new ParseException(ParseException.OBJECT_NOT_FOUND,
                                "No PrincipleAsset with id " + objectId + " was found."));
                    } else {
                        callback.done(asset.get(0), e);
                    }
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    public static void findInBackground(final FindCallback<PrincipleAsset> callback) {
        ParseQuery<PrincipleAsset> query = createQuery();
        query.findInBackground(new PrincipleAssetFindCallback() {
            protected void doneOnce(List<PrincipleAsset> entries, ParseException e) {
                if (entries != null) {
                    // The ascending, case-insensitive sort replaces the server's descending order,
                    // so alpha comes before Beta.
                    Collections.sort(entries, PrincipleAssetComparator.get());
                }
                callback.done(entries, e);
            }
        });
    }

    public static void findInBackground(final FindCallback<PrincipleAsset> callback, int page) {
        ParseQuery<PrincipleAsset> query = createQuery();
        // The query has no explicit limit, so the page size is set to the server's default limit
        // of 100.
        int limit = query.getLimit() < 0 ? 100 : query.getLimit();
        query.setLimit(limit);
        // Pages are zero-based: page 3 with the limit of 100 skips 300 assets.
        query.setSkip(limit * page);

        query.findInBackground(new PrincipleAssetFindCallback() {
            protected void doneOnce(List<PrincipleAsset> entries, ParseException e) {
                if (entries != null) {
                    Collections.sort(entries, PrincipleAssetComparator.get());
                }
                callback.done(entries, e);
            }
        });
    }

    /**
     * Runs the caller's query as given, adding no limit, include or order of its own, and sorts
     * any list it returns.
     */
    public static void findInBackground(final FindCallback<PrincipleAsset> callback, ParseQuery<PrincipleAsset> query) {
        query.findInBackground(new PrincipleAssetFindCallback() {
            protected void doneOnce(List<PrincipleAsset> entries, ParseException e) {
                if (entries != null) {
                    Collections.sort(entries, PrincipleAssetComparator.get());
                }
                callback.done(entries, e);
            }
        });
    }
    /**
     * Passes on at most one non-null result. A null list on the first call is reported unless it
     * is a cache miss.
     */
    private abstract static class PrincipleAssetFindCallback implements FindCallback<PrincipleAsset> {

        /**
         * Only the first reply is treated as a possible cache reply.
         */
        private boolean isCachedResult = true;
        private boolean calledCallback = false;

        public void done(List<PrincipleAsset> someObjects, ParseException e) {
            if (!calledCallback) {
                if (someObjects != null) {
                    calledCallback = true;
                    doneOnce(someObjects, null);
                } else if (!isCachedResult
                        || (e != null && e.getCode() != ParseException.CACHE_MISS)) {
                    // A first reply with a null list is dropped only when its error is null or
                    // CACHE_MISS; later null replies pass through and leave calledCallback unset.
                    doneOnce(null, e);
                }
            }
            isCachedResult = false;
        }

        abstract protected void doneOnce(List<PrincipleAsset> someObjects, ParseException e);

    }
}
