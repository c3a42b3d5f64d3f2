package com.telnonix.mobile.android.model;

import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parse model linking one answer option to one branch instance, with the chosen value, flag
 * details and attached photos.
 */
@ParseClassName("ScorecardBranchAnswer")
public class ScorecardBranchAnswer extends ParseObject {
    private static final String TAG = LogUtils.makeLogTag(ScorecardBranchAnswer.class);

    public ScorecardBranchAnswer() {
    }

    public ScorecardAnswer getScorecardAnswer() {
        return (ScorecardAnswer) get("scorecardAnswer");
    }

    public void setScorecardAnswer(ScorecardAnswer scorecardAnswer) {
        put("scorecardAnswer", scorecardAnswer);
    }

    public ScorecardBranchInstance getScorecardBranchInstance() {
        return (ScorecardBranchInstance) get("scorecardBranchInstance");
    }

    public void setScorecardBranchInstance(
            ScorecardBranchInstance scorecardBranchInstance) {
        put("scorecardBranchInstance", scorecardBranchInstance);
    }

    public ScorecardQuestion getScorecardQuestion() {
        return (ScorecardQuestion) get("scorecardQuestion");
    }

    public void setScorecardQuestion(ScorecardQuestion scorecardQuestion) {
        put("scorecardQuestion", scorecardQuestion);
    }

    public String getValue() {
        return (String) get("value");
    }

    public void setValue(String value) {
        put("value", value);
    }

    /**
     * An unset flag reads as false.
     */
    public boolean getIsFlagged() {
        return getBoolean("branchAnswerIsFlagged");
    }

    public void setIsFlagged(boolean isFlagged) {
        put("branchAnswerIsFlagged", isFlagged);
    }

    public void setFlaggedCode(int flaggedCode) {
        put("flagCode", flaggedCode);
    }

    public void setFlaggedComment(String flaggedComment){
        put("flagComment",flaggedComment);
    }

    public void setFlaggedBy(ParseUser flaggedBy){
        put("flaggedBy",flaggedBy);
    }

    /**
     * Appends one photo to the stored list, or starts a new list when there is none. A photo
     * already in the list is not added again. The server merges the add, so saves of the same
     * answer that overlap keep each other's photos.
     */
    public void setPhoto(Photo photo) {
        addUnique("photos", photo);
    }

    public void setPhotos(List<Photo> photos) {
        boolean hasPhotos = photos != null && photos.size()>0;
        if(hasPhotos) {
            //check to make sure we do not add duplicates
            for(Photo photo: photos) {
                if(!photos.contains(photo)) {
                    photos.add(photo);
                }
            }
        }
        put("photos", photos);
    }

    public ArrayList<Photo> getPhotos() {
        return (ArrayList<Photo>) get("photos");
    }

    /**
     * Matches answers for one branch instance whose answer option is in the given list, newest
     * first.
     */
    public static ParseQuery<ScorecardBranchAnswer> createQuery(ScorecardBranchInstance scorecardBranchInstance, List<ScorecardAnswer> scorecardAnswers) {
        ParseQuery<ScorecardBranchAnswer> query = new ParseQuery<ScorecardBranchAnswer>(ScorecardBranchAnswer.class);
        query.addDescendingOrder("createdAt");
        query.whereEqualTo("scorecardBranchInstance", scorecardBranchInstance);
        query.whereContainedIn("scorecardAnswer", scorecardAnswers);
        return query;
    }

    /**
     * Results are re-sorted newest first before the caller sees them. A null list, meaning
     * failure, is passed through unsorted.
     */
    public static void findInBackground(final FindCallback<ScorecardBranchAnswer> callback,
            ParseQuery<ScorecardBranchAnswer> query) {
        query.findInBackground(new ScorecardBranchAnswerFindCallback() {
            @Override
            protected void doneOnce(List<ScorecardBranchAnswer> scorecardBranchAnswers,
                    ParseException e) {
                if (scorecardBranchAnswers != null) {
                    Collections.sort(scorecardBranchAnswers,
                            ScorecardBranchAnswerComparator.get());
                }
                callback.done(scorecardBranchAnswers, e);
            }
        });
    }

    /** Ensures that callbacks are only called once. */
    private static abstract class ScorecardBranchAnswerFindCallback implements
            FindCallback<ScorecardBranchAnswer> {
        // We don't know if findInBackground returns cached results or whether
        // there will be a subsequent call from the server. If the first call
        // is null, we won't report it as done until we hear back from the
        ///server (unless there was an error).
        private boolean isCachedResult = true;

        // sometimes we get multiple callbacks back from Parse with results,
        // but we only want to execute the callback once.
        private boolean calledCallback = false;

        protected abstract void doneOnce(List<ScorecardBranchAnswer> scorecardBranchAnswers,
                ParseException e);

        /**
         * The first non-null result wins, and later result deliveries are ignored. A null list on
         * the very first delivery is not reported when it is a cache miss. Any other null list is
         * reported along with its exception.
         */
        @Override
        public void done(List<ScorecardBranchAnswer> scorecardBranchAnswers,
                ParseException e) {
            if (e != null) {
                LogUtils.LOGD(TAG, "ScorecardFindCallback done called with error: " + e.getLocalizedMessage());
            } else {
                LogUtils.LOGD(TAG,
                        "ScorecardFindCallback done called with scorecards size = " + (scorecardBranchAnswers != null? scorecardBranchAnswers.size(): "null") );
            }
            if (!calledCallback) {
                if (scorecardBranchAnswers != null) {
                    // Set before delegating so that a re-entrant done call cannot deliver twice.
                    // The exception is dropped because the data arrived.
                    calledCallback = true;
                    doneOnce(scorecardBranchAnswers, null);

                } else {
                    if (!isCachedResult || (e != null && e.getCode() != ParseException.CACHE_MISS)) {
                        // report an error only if the server returned an error
                        doneOnce(null, e);
                    }
                }
            }
            // Any delivery after the first counts as coming from the server.
            isCachedResult = false;
        }
    }

}
