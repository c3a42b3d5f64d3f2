package com.telnonix.mobile.android.model;

import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

/**
 * Notes ParseObject
 */
@ParseClassName("Note")
public class Notes extends ParseObject {


    public Notes() {
    }

    public String getDescription() {return getString("description");}

    public void setDeleted(){
        put("isDeleted", true);
    }

    public void setBranch(Branch b) {
        put("branch", b);
    }

    public void setDescription(String text){
        put("description", text);
    }

    /**
     * Writes createdBy, which createNoteQuery does not filter on.
     */
    public void setCreateBy(ParseUser user){
        put("createdBy",user);
    }

    public static ParseQuery<Notes> createNoteQuery(Branch branch){
        ParseQuery<Notes> query = new ParseQuery<Notes>(Notes.class);
        query.whereEqualTo("branch",branch);
        // Not-equal keeps notes that have no isDeleted field at all.
        query.whereNotEqualTo("isDeleted", true);
        query.orderByDescending("createdAt");
        return query;



    }

    public static void findInBackground(final FindCallback<Notes> callback, ParseQuery<Notes> query) {
        query.findInBackground(new NoteFindCallback() {
            @Override
            protected void doneOnce(List<Notes> objects, ParseException e) {
                callback.done(objects, e);
            }
        });
    }

    private static abstract class NoteFindCallback implements FindCallback<Notes> {
        /**
         * When a query's cache policy uses local data, the callback may get called twice: once with data from the cache,
         * then again with fresher data from the network. To avoid confusing developers, we only call this method once for
         * each query.
         */
        private boolean isCachedResult = true;
        private boolean calledCallback = false;
        protected abstract void doneOnce(List<Notes> notes, ParseException e);

        /**
         * Delivers at most one non-null list. An error on the first call is held back only when it
         * is a cache miss.
         */
        public void done(List<Notes> note, ParseException e) {
            if (!calledCallback) {
                if (note != null) {
                    calledCallback = true;
                    doneOnce(note, null);
                } else if (!isCachedResult || e == null || e.getCode() != ParseException.CACHE_MISS) {
                    doneOnce(null, e);
                } 
            }
            isCachedResult = false;
        }
    }



}
