/*
 * Typed Parse record for a named, positioned category within a scorecard. Static helpers query
 * categories in ascending position with their pointers included, fetch one category by objectId,
 * and filter one category list against another by objectId. Query results pass through a wrapper
 * callback that forwards the first non-null list once. getUri and getCategoryId convert between a
 * category and a twoway URI path.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@ParseClassName("ScorecardCategory")
public class ScorecardCategory extends ParseObject{
    private static final String TAG = LogUtils.makeLogTag(ScorecardCategory.class);

    public ScorecardCategory(){
    }

    public String getName() {
        return getString("name");
    }

    public void setName(String name) {
        put("name",name);
    }

    public Integer getPosition() {
        // A missing position reads as 0, since getInt returns 0 for an absent key.
        return getInt("position");
    }

    public void setPosition(Integer position) {
        put("position",position);
    }

    public Scorecard getScorecard() {
        return (Scorecard) get("scorecard");
    }

    private static ParseQuery<ScorecardCategory> createQuery(boolean includeSubclasses) {
        ParseQuery<ScorecardCategory> masterQuery = new ParseQuery<ScorecardCategory>(ScorecardCategory.class);
        //include other objects
        ParseQuery<ScorecardCategory> query = new ParseQuery<ScorecardCategory>(ScorecardCategory.class);
        // The returned query fetches the objects behind the category and scorecard keys along with
        // each row, and sorts rows by position, lowest first.
        query.include("category");
        query.include("scorecard");
        query.addAscendingOrder("position");
        return query;
    }

    /**
     * Unlike the branch-instance helpers, this hands the list on in the query's position order
     * without a client-side sort.
     */
    public static void findInBackground(final FindCallback<ScorecardCategory> callback) {
        ParseQuery<ScorecardCategory> query = createQuery(true);
        query.findInBackground(new ScorecardCategoryFindCallback() {
            @Override
            protected void doneOnce(List<ScorecardCategory> scorecardCategories, ParseException e) {
                callback.done(scorecardCategories, e);
            }
        });
    }

    /**
     * Finds by objectId through a filtered query. An empty result becomes OBJECT_NOT_FOUND, and a
     * null list passes its exception through.
     */
    public static void getInBackground(final String objectId, boolean includeSubclasses,
                                       final GetCallback<ScorecardCategory> callback) {
        ParseQuery<ScorecardCategory> query = createQuery(includeSubclasses);
        query.whereEqualTo("objectId", objectId);
        query.findInBackground(new ScorecardCategoryFindCallback() {
            @Override
            protected void doneOnce(List<ScorecardCategory> scorecardCategories, ParseException e) {
                if (scorecardCategories != null) {
                    if (scorecardCategories.size() < 1) {
                        callback.done(null, new ParseException(ParseException.OBJECT_NOT_FOUND,
                                "No scorecard category with id " + objectId + " was found."));
                    } else {
                        callback.done(scorecardCategories.get(0), e);
                    }
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Keeps the entries of scScorecardCategories whose objectId also appears in
     * userScorecardCategories. It returns null if either list is null and an empty list if none
     * match. The kept objects come from the second list, and a duplicated id in the first list
     * adds the match twice. Example: user [A, B] and sc [B, C, A] give A and B from sc, and the
     * final sort orders them newest createdAt first, not by position.
     */
    public static List<ScorecardCategory> getUserScorecardCategories(
            List<ScorecardCategory> userScorecardCategories,
            List<ScorecardCategory> scScorecardCategories) {
        //restrict the scorecardcategory to those we have access to
        List<ScorecardCategory> filteredScorecardCategories = null;
        if (userScorecardCategories != null && scScorecardCategories != null) {
            filteredScorecardCategories = new ArrayList<ScorecardCategory>();
            for (int i = 0; i < userScorecardCategories.size(); i++) {
                ScorecardCategory userScorecardCategory = userScorecardCategories.get(i);
                for (int j = 0; j < scScorecardCategories.size(); j++) {
                    ScorecardCategory scScorecardCategory = scScorecardCategories.get(j);
                    // Each entry of the user list needs a non-null objectId, because equals is
                    // called on it.
                    if (userScorecardCategory.getObjectId().equals(
                            scScorecardCategory.getObjectId())) {
                        filteredScorecardCategories.add(scScorecardCategory);
                    }
                }
            }
            //let's sort this
            Collections.sort(filteredScorecardCategories, ScorecardCategoryComparator.get());
        }
        return filteredScorecardCategories;
    }

    /**
     * Returns a twoway URI with the path scorecardcategory/[scorecardcategoryId] for this category.
     */
    public Uri getUri() {
        // For an objectId of x1 the path is scorecardcategory/x1, the form getCategoryId expects
        // back.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("twoway");
        builder.path("scorecardcategory/" + getObjectId());
        return builder.build();
    }

    /**
     * Returns the ID of the scorecardcategory represented by a URI with the path
     * scorecardcategory/[scorecardcategoryId].
     */
    public static String getCategoryId(Uri categoryUri) {
        List<String> pathSegments = categoryUri.getPathSegments();
        // Accepts only a path of exactly two segments whose first is scorecardcategory.
        // scorecardcategory/x1 yields x1; scorecardcategory/x1/edit or category/x1 throws a
        // RuntimeException rather than returning null.
        if (pathSegments.size() != 2 || !"scorecardcategory".equals(pathSegments.get(0))) {
            throw new RuntimeException("Invalid URI for scorecardcategory: " + categoryUri);
        }
        return pathSegments.get(1);
    }

    /**
     * Ensures that callbacks are only called once.
     */
    private static abstract class ScorecardCategoryFindCallback implements FindCallback<ScorecardCategory> {
        // We don't know if findInBackground returns cached results or whether
        // there will be a subsequent call from the server. If the first call
        // is null, we won't report it as done until we hear back from the
        // server (unless there was an error).
        private boolean isCachedResult = true;

        // sometimes we get multiple callbacks back from Parse with results,
        // but we only want to execute the callback once.
        private boolean calledCallback = false;

        protected abstract void doneOnce(List<ScorecardCategory> scorecardCategories, ParseException e);

        /**
         * Forwards the first non-null list once and sets calledCallback. A null list is forwarded
         * on any delivery after the first, or on the first one when it carries any exception, a
         * cache miss included. calledCallback is set only for lists, so a later list can still
         * follow an earlier null report.
         */
        @Override
        public void done(List<ScorecardCategory> scorecardCategories, ParseException e) {
            if (e != null) {
                LogUtils.LOGD(TAG, "ScorecardCategoryFindCallback done called with error: " + e.getLocalizedMessage());
            } else {
                LogUtils.LOGD(TAG, "ScorecardCategoryFindCallback done called with scorecard category size = " + (scorecardCategories != null? scorecardCategories.size(): "null"));
            }

            if (!calledCallback) {
                if (scorecardCategories != null) {
                    calledCallback = true;
                    doneOnce(scorecardCategories, null);
                } else {
                    if (!isCachedResult || e != null) {
                        // report an error only if the server returned an error
                        doneOnce(null, e);
                    }
                }
            }
            // Cleared after every delivery, so only the first one is treated as possibly cached.
            isCachedResult = false;
        }
    }
}
