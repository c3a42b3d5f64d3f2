package com.telnonix.mobile.android.model;

import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

/**
 * Maps to the Parse class named "ArrayList".
 */
@ParseClassName("ArrayList")
public class DropDownList extends ParseObject {

    public String getCode() {
        return getString("code");
    }

    public String getName() {
        return getString("name");
    }

    public String getType() {
        return getString("type");
    }

    public static void findInBackground(final FindCallback<DropDownList> callback) {
        ParseQuery<DropDownList> query = new ParseQuery<>(DropDownList.class);
        // Rows with no isDeleted field do not match equal-to false and are left out.
        query.whereEqualTo("isDeleted", false);
        query.addAscendingOrder("code");
        query.findInBackground(new DropDownListFindCallback() {
            @Override
            protected void doneOnce(List<DropDownList> objects, ParseException e) {
                callback.done(objects, e);
            }
        });
    }

    private static abstract class DropDownListFindCallback implements FindCallback<DropDownList> {
        /**
         * When a query's cache policy uses local data, the callback may get called twice: once with data from the cache,
         * then again with fresher data from the network. To avoid confusing developers, we only call this method once for
         * each query.
         */
        private boolean isCachedResult = true;
        private boolean calledCallback = false;

        protected abstract void doneOnce(List<DropDownList> data, ParseException e);

        /**
         * A null result on the first call is dropped only when it is a cache miss. A cache miss produces no callback unless a
         * second call follows.
         */
        public void done(List<DropDownList> data, ParseException e) {
            if (!calledCallback) {
                if (data != null) {
                    calledCallback = true;
                    doneOnce(data, null);
                } else if (!isCachedResult || e == null || e.getCode() != ParseException.CACHE_MISS) {
                    calledCallback = true;
                    doneOnce(null, e);
                } 
            }
            isCachedResult = false;
        }
    }
}
