/*
 * Defines the Parse-stored scorecard question, with typed accessors over its fields and static
 * helpers that run background queries for it. The queries come from createQuery, which pulls in
 * category and scorecard, orders by createdAt (newest first) and returns ten rows per page. Each
 * query result passes through ScorecardQuestionFindCallback, which collapses the
 * cache-then-network calls into at most one delivered list. The find helpers then re-sort that
 * list with ScorecardQuestionComparator before handing it on. getUri builds a link to a question
 * from its objectId.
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

@ParseClassName("ScorecardQuestion")
public class ScorecardQuestion extends ParseObject {
    /**
     * Log tag used by ScorecardQuestionFindCallback for every result it receives, including ones
     * it then drops.
     */
    private static final String TAG = LogUtils.makeLogTag(ScorecardQuestion.class);

    public ScorecardQuestion() {

    }

    public String getName() {
        return getString("name");
    }

    public void setName(String value) {
        put("name", value);
    }

    /**
     * category and scorecard are fetched along with the question only when the query came from
     * createQuery, which includes both.
     */
    public ScorecardCategory getScorecardCategory() {
        return (ScorecardCategory) get("category");
    }

    public Scorecard getScorecard() {
        return (Scorecard) get("scorecard");
    }

    public Integer getPosition() {
        return getInt("position");
    }

    public void setPosition(Integer value) {
        put("position", value);
    }

    public PrincipleAsset getPrincipleAsset() {
        return (PrincipleAsset) get("principleAsset");
    }

    /**
     * Every helper below that starts from createQuery inherits the ten-row limit, which the paging
     * overload multiplies by its page index.
     */
    public static ParseQuery<ScorecardQuestion> createQuery() {
        ParseQuery<ScorecardQuestion> query = ParseQuery.getQuery(ScorecardQuestion.class);
        query.include("category");
        query.include("scorecard");
        query.addDescendingOrder("createdAt");
        query.setLimit(10);
        return query;
    }

    /**
     * The sort runs only on a delivered list; a null list with an error reaches the caller
     * unsorted.
     */
    public static void findInBackground(final FindCallback<ScorecardQuestion> callback) {
        ParseQuery<ScorecardQuestion> query = createQuery();
        query.findInBackground(new ScorecardQuestionFindCallback() {
            @Override
            protected void doneOnce(List<ScorecardQuestion> scorecardQuestions, ParseException e) {
                if (scorecardQuestions != null) {
                    // Re-applies newest-first order on the client, matching the query's descending
                    // createdAt order.
                    Collections.sort(scorecardQuestions, ScorecardQuestionComparator.get());
                }
                callback.done(scorecardQuestions, e);
            }
        });
    }

    /**
     * Runs a query the caller built, so its filters, includes and limit are whatever the caller
     * set.
     */
    public static void findInBackground(final FindCallback<ScorecardQuestion> callback, ParseQuery<ScorecardQuestion> query) {
        query.findInBackground(new ScorecardQuestionFindCallback() {
            @Override
            protected void doneOnce(List<ScorecardQuestion> scorecardQuestions, ParseException e) {
                if (scorecardQuestions != null) {
                    Collections.sort(scorecardQuestions, ScorecardQuestionComparator.get());
                }
                callback.done(scorecardQuestions, e);
            }
        });
    }

    /**
     * skip is a page index, not a row count: with a limit of 10 and skip 2, setSkip gets 20 and
     * the third page is returned.
     */
    public static void findInBackground(final FindCallback<ScorecardQuestion> callback, int skip, ParseQuery<ScorecardQuestion> query) {
        // This changes the caller's query object, so a query reused later still carries this skip.
        query.setSkip(query.getLimit() * skip);
        query.findInBackground(new ScorecardQuestionFindCallback() {
            @Override
            protected void doneOnce(List<ScorecardQuestion> scorecardQuestions, ParseException e) {
                if (scorecardQuestions != null) {
                    Collections.sort(scorecardQuestions, ScorecardQuestionComparator.get());
                }
                callback.done(scorecardQuestions, e);
            }
        });
    }

    /**
     * Returns one question through a GetCallback, using the list query with an objectId filter, so
     * at most one row can match.
     */
    public static void getInBackground(final String objectId, final GetCallback<ScorecardQuestion> callback) {
        ParseQuery<ScorecardQuestion> query = ScorecardQuestion.createQuery();
        query.whereEqualTo("objectId", objectId);
        query.findInBackground(new ScorecardQuestionFindCallback() {
            @Override
            protected void doneOnce(List<ScorecardQuestion> scorecardQuestions, ParseException e) {
                if (scorecardQuestions != null) {
                    // An empty, error-free list becomes an OBJECT_NOT_FOUND error that names the
                    // requested id.
                    if (scorecardQuestions.size() < 1) {
                        callback.done(null, new ParseException(ParseException.OBJECT_NOT_FOUND, "No scorecard question with id " + objectId + " was found."));
                    } else {
                        // The wrapper passes a null error whenever it delivers a list, so e is
                        // null on this branch.
                        callback.done(scorecardQuestions.get(0), e);
                    }
                } else {
                    // Reached when no list was delivered; e carries the query error.
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Links use the twoway scheme with the path scorecardQuestion/ followed by the objectId. For
     * an unsaved object getObjectId returns null, so the path ends in the text null.
     */
    public Uri getUri() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("twoway");
        builder.path("scorecardQuestion/" + getObjectId());
        return builder.build();
    }

    /**
     * Wraps a find callback so doneOnce fires at most once with a list. The first call is treated
     * as a cache result. A null list on that call is ignored only for a cache miss.
     * Once a list has been delivered, every later call is dropped.
     */
    private static abstract class ScorecardQuestionFindCallback implements FindCallback<ScorecardQuestion> {

        /**
         * True only until the first done call finishes, so just that first call counts as the
         * cache result.
         */
        private boolean isCachedResult = true;
        /**
         * Set once a list is delivered. From then on every later done call returns early.
         */
        private boolean calledCallback = false;

        @Override
        public void done(List<ScorecardQuestion> scorecardQuestions, ParseException e) {
            if (e != null) {
                LogUtils.LOGD(TAG, "ScorecardQuestionFindCallback done called with error: " + e.getLocalizedMessage());
            } else {
                // Logging happens before the guard, so calls that are later dropped still appear
                // in the log.
                LogUtils.LOGD(TAG, "ScorecardQuestionFindCallback done called with scorecard questions size = " + (scorecardQuestions != null ? scorecardQuestions.size() : "null"));
            }
            if (calledCallback) { // The callback has already been completed, so do nothing
                return;
            } else {
                if (scorecardQuestions != null) {
                    calledCallback = true;
                    doneOnce(scorecardQuestions, null);
                } else if (!isCachedResult || (e != null && e.getCode() != ParseException.CACHE_MISS)) {
                    doneOnce(null, e);
                }
            }
            // Cleared after every call, including dropped ones.
            isCachedResult = false;
        }

        protected abstract void doneOnce(List<ScorecardQuestion> scorecardQuestions, ParseException e);
    }
}
