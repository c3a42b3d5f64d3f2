/*
 * Models a Parse record that groups TaskValue entries with the branch, creator, note and location
 * they were captured under. createQuery finds the current user's single most recent collection for
 * a branch. findInBackground runs a query through a wrapper that collapses cache-then-network
 * results into one delivered list.
 */
package com.telnonix.mobile.android.model;

import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

@ParseClassName("TaskValueCollection")
public class TaskValueCollection extends ParseObject {

    public TaskValueCollection() {

    }

    public Branch getBranch() {
        return (Branch) get("branch");
    }

    public void setBranch(Branch value) {
        put("branch", value);
    }

    public ParseUser getCreatedBy() {
        return getParseUser("createdBy");
    }

    public void setCreatedBy(ParseUser value) {
        put("createdBy", value);
    }

    public String getNote() {
        return getString("note");
    }

    public void setNote(String value) {
        put("note", value);
    }

    public ParseGeoPoint getGeoLocation() {
        return getParseGeoPoint("geoLocation");
    }

    public void setGeoLocation(ParseGeoPoint value) {
        put("geoLocation", value);
    }

    /**
     * getList returns the stored list unchecked. The query does not include taskValues, so its
     * entries are not fetched along with the collection.
     */
    public List<TaskValue> getTaskValues() {
        return getList("taskValues");
    }

    public void setTaskValues(List<TaskValue> value) {
        put("taskValues", value);
    }

    /**
     * With descending createdAt order and a limit of 1, the result holds at most the newest
     * collection the current user created for this branch. The includes return createdBy and
     * branch already fetched.
     */
    public static ParseQuery<TaskValueCollection> createQuery(Branch branch) {
        ParseQuery<TaskValueCollection> query = ParseQuery.getQuery(TaskValueCollection.class);
        query.include("createdBy");
        query.include("branch");
        // Uses the signed-in user. If getCurrentUser returns null, the filter is on a null
        // createdBy.
        query.whereEqualTo("createdBy", ParseUser.getCurrentUser());
        query.whereEqualTo("branch", branch);
        query.addDescendingOrder("createdAt");
        query.setLimit(1);
        return query;
    }

    /**
     * Takes a raw ParseQuery, so the compiler does not check that the query targets
     * TaskValueCollection. The result is cast to the callback's type.
     */
    public static void findInBackground(final FindCallback<TaskValueCollection> callback, ParseQuery query) {
        query.findInBackground(new TaskValueCollectionFindCallback() {
            @Override
            protected void doneOnce(List<TaskValueCollection> taskValueCollections, ParseException e) {
                callback.done(taskValueCollections, e);
            }
        });
    }

    /**
     * Same rule as the Staff wrapper. The first non-null list is delivered once, and a null list
     * on the first call is dropped unless its error is something other than CACHE_MISS.
     */
    private abstract static class TaskValueCollectionFindCallback implements FindCallback<TaskValueCollection> {

        private boolean isCachedResult = true;
        private boolean calledCallback = false;

        @Override
        public void done(List<TaskValueCollection> taskValueCollections, ParseException e) {
            if (calledCallback) { // The callback has already been completed, so do nothing
                return;
            } else {
                if (taskValueCollections != null) {
                    calledCallback = true;
                    doneOnce(taskValueCollections, null);
                } else if (!isCachedResult || (e != null && e.getCode() != ParseException.CACHE_MISS)) {
                    doneOnce(null, e);
                }
            }
            // Cleared after every call, so only the first call counts as the cached one.
            isCachedResult = false;
        }

        protected abstract void doneOnce(List<TaskValueCollection> taskValueCollections, ParseException e);
    }
}
