/*
 * Typed Parse record of one run of a scorecard at a branch: who created it, whether and when it
 * was completed, the signature file and the location at completion. Static helpers build queries
 * and run them in the background. Each run goes through a wrapper callback that passes at most one
 * outcome on, and the list helpers re-sort any list newest first before calling the caller's
 * callback. getInBackground narrows a list to its first entry or an OBJECT_NOT_FOUND error, and
 * getUri names an instance by object ID.
 */
package com.telnonix.mobile.android.model;

import android.net.Uri;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

@ParseClassName("ScorecardBranchInstance")
public class ScorecardBranchInstance extends ParseObject {
    private static final String TAG = LogUtils.makeLogTag(ScorecardBranchInstance.class);

    public ScorecardBranchInstance() {
    }

    public Branch getBranch() {
        return (Branch) get("branch");
    }

    public void setBranch(Branch branch) {
        put("branch", branch);
    }

    public ParseUser getCreatedBy() {
        return (ParseUser) get("createdBy");
    }

    public void setCreatedBy(ParseUser createdBy) {
        put("createdBy", createdBy);
    }

    public Scorecard getScorecard() {
        return (Scorecard) get("scorecard");
    }

    public void setScorecard(Scorecard scorecard) {
        put("scorecard", scorecard);
    }

    public Boolean getIsSurveyComplete() {
        return getBoolean("isComplete");
    }

    public void setIsSurveyComplete(Boolean isSurveyComplete) {
        put("isComplete", isSurveyComplete);
    }

    public Date getDateComplete() {
        return (Date) get("dateComplete");
    }

    public void setDateComplete(Date dateComplete) {
        put("dateComplete", dateComplete);
    }

    public ParseFile getSignature() {
        return getParseFile("userSignature");
    }

    public void setSignature(ParseFile file) {
        put("userSignature", file);
    }

    public ParseGeoPoint getLocationCompleted() {
        return getParseGeoPoint("locationCompleted");
    }

    public void setLocationCompleted(ParseGeoPoint locationCompleted) {
        put("locationCompleted", locationCompleted);
    }

    /**
     * Finds the current user's latest instance of this scorecard at this branch created within
     * scorecard.getRange() days of now. With a range of 7 and now at noon on a Friday, minDate is
     * noon on the previous Friday. An instance created exactly then still matches because the test
     * is greater-or-equal. Descending createdAt with a limit of 1 keeps only the newest match.
     */
    public static ParseQuery<ScorecardBranchInstance> createQueryByInstance(final Scorecard scorecard, final Branch branch) {
        Date now = new Date();
        DateTime nowDateTime = new DateTime(now);
        DateTime lessDate = nowDateTime.minusDays(scorecard.getRange());
        Date minDate = lessDate.toDate();

        ParseQuery<ScorecardBranchInstance> query = new ParseQuery<ScorecardBranchInstance>(ScorecardBranchInstance.class);
        query.addDescendingOrder("createdAt");
        // The current user is read when the query is built, not when it runs.
        query.whereEqualTo("createdBy", ParseUser.getCurrentUser());
        query.whereEqualTo("scorecard", scorecard);
        query.whereGreaterThanOrEqualTo("createdAt", minDate);
        query.whereEqualTo("branch",branch);
        query.setLimit(1);
        return query;
    }

    public static ParseQuery<ScorecardBranchInstance> createQuery() {
        ParseQuery<ScorecardBranchInstance> query = new ParseQuery<ScorecardBranchInstance>(ScorecardBranchInstance.class);
        query.addDescendingOrder("createdAt");
        return query;
    }

    public static void findInBackground(final FindCallback<ScorecardBranchInstance> callback) {
        ParseQuery<ScorecardBranchInstance> query = createQuery();
        query.findInBackground(new ScorecardBranchInstanceFindCallback() {
            @Override
            protected void doneOnce(List<ScorecardBranchInstance> scorecardBranchInstances,
                                    ParseException e) {
                // Only a non-null list is sorted; a null list reaches the caller with its
                // exception unchanged.
                if (scorecardBranchInstances != null) {
                    Collections.sort(scorecardBranchInstances,
                            ScorecardBranchInstanceComparator.get());
                }
                callback.done(scorecardBranchInstances, e);
            }
        });
    }

    /**
     * Runs a caller-built query, such as the one from createQueryByInstance; the result list is
     * re-sorted newest first even if that query ordered it some other way.
     */
    public static void findInBackground(final FindCallback<ScorecardBranchInstance> callback,
                                        ParseQuery<ScorecardBranchInstance> query) {
        query.findInBackground(new ScorecardBranchInstanceFindCallback() {
            @Override
            protected void doneOnce(List<ScorecardBranchInstance> scorecardBranchInstances,
                                    ParseException e) {
                if (scorecardBranchInstances != null) {
                    Collections.sort(scorecardBranchInstances,
                            ScorecardBranchInstanceComparator.get());
                }
                callback.done(scorecardBranchInstances, e);
            }
        });
    }

    /**
     * Loads one page of a caller-built query by skipping limit times pageToLoad rows: with a limit
     * of 20, page 0 skips 0 and page 2 skips 40, returning rows 41 to 60. The query's limit should
     * be set before calling. The query itself is changed, so reusing it for the next page
     * overwrites the skip.
     */
    public static void findInBackground(final FindCallback<ScorecardBranchInstance> callback, int pageToLoad,
                                        ParseQuery<ScorecardBranchInstance> query) {

        query.setSkip(query.getLimit() * pageToLoad);
        query.findInBackground(new ScorecardBranchInstanceFindCallback() {
            @Override
            protected void doneOnce(List<ScorecardBranchInstance> scorecardBranchInstances,
                                    ParseException e) {
                if (scorecardBranchInstances != null) {
                    Collections.sort(scorecardBranchInstances,
                            ScorecardBranchInstanceComparator.get());
                }
                callback.done(scorecardBranchInstances, e);
            }
        });
    }

    /**
     * Fetches one instance by objectId through a filtered find, so it goes through the same
     * once-only wrapper. An empty list becomes an OBJECT_NOT_FOUND exception naming the id; a null
     * list passes its exception through.
     */
    public static void getInBackground(final String objectId,
                                       final GetCallback<ScorecardBranchInstance> callback) {
        ParseQuery<ScorecardBranchInstance> query = createQuery();
        query.whereEqualTo("objectId", objectId);
        query.findInBackground(new ScorecardBranchInstanceFindCallback() {
            @Override
            protected void doneOnce(List<ScorecardBranchInstance> scorecardBranchInstances,
                                    ParseException e) {
                if (scorecardBranchInstances != null) {
                    if (scorecardBranchInstances.size() < 1) {
                        callback.done(
                                null,
                                new ParseException(ParseException.OBJECT_NOT_FOUND,
                                        "No scorecardBranchInstance with id " + objectId
                                                + " was found."));
                    } else {
                        // The wrapper pairs a non-null list with a null exception, so e is null
                        // here.
                        callback.done(scorecardBranchInstances.get(0), e);
                    }
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Returns a twoway URI with the path Scorecardbranchinstance/[scorecardBranchInstanceId] for this instance.
     */
    public Uri getUri() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("twoway");
        // Before the object is saved it has no objectId, and string concatenation then puts the
        // text null in the path.
        builder.path("Scorecardbranchinstance/" + getObjectId());

        return builder.build();
    }

    /**
     * Ensures that callbacks are only called once.
     */
    private static abstract class ScorecardBranchInstanceFindCallback implements
            FindCallback<ScorecardBranchInstance> {
        // We don't know if findInBackground returns cached results or whether
        // there will be a subsequent call from the server. If the first call
        // is null, we won't report it as done until we hear back from the
        ///server (unless there was an error).
        private boolean isCachedResult = true;

        // sometimes we get multiple callbacks back from Parse with results,
        // but we only want to execute the callback once.
        private boolean calledCallback = false;

        /**
         * Receives either a non-null list with a null exception, or a null list with the exception
         * from that delivery, which may itself be null.
         */
        protected abstract void doneOnce(List<ScorecardBranchInstance> scorecardBranchInstances,
                                         ParseException e);

        /**
         * Decides which delivery reaches doneOnce, and calledCallback makes it at most one. The
         * first non-null list is passed on. A null list is passed on after the first delivery, or
         * on the first delivery if it carries an error other than CACHE_MISS. Traces: (null,
         * CACHE_MISS) then (list, null) gives one doneOnce with the list. (list, null) then
         * (list2, null) drops list2. A first (null, non-cache-miss error) reports the error and
         * ignores everything after it.
         */
        @Override
        public void done(List<ScorecardBranchInstance> scorecardBranchInstances,
                         ParseException e) {
            if (e != null) {
                LogUtils.LOGD(TAG, "ScorecardFindCallback done called with error: " + e.getLocalizedMessage());
            } else {
                LogUtils.LOGD(TAG,
                        "ScorecardFindCallback done called with scorecards size = " + (scorecardBranchInstances != null? scorecardBranchInstances.size(): "null") );
            }
            if (!calledCallback) {
                if (scorecardBranchInstances != null) {
                    calledCallback = true;
                    doneOnce(scorecardBranchInstances, null);
                } else {
                    // A null list with no exception on the first delivery is held back too, the
                    // same as a cache miss.
                    if (!isCachedResult
                            || (e != null && e.getCode() != ParseException.CACHE_MISS)) {
                        // report an error unless it is a cache miss before the server answers
                        calledCallback = true;
                        doneOnce(null, e);
                    }
                }
            }
            // Cleared after every delivery, so only the very first one is treated as possibly
            // coming from the cache.
            isCachedResult = false;
        }
    }
}
