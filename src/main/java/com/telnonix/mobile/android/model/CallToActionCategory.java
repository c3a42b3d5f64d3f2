/*
 * Reads a CallToActionCategory row's name, action code and action value, and fetches one category
 * by id or lists the ticket categories in the background. Results pass through a callback that
 * keeps the first non-null list and makes at most one delivery.
 */
package com.telnonix.mobile.android.model;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

@ParseClassName("CallToActionCategory")
public class CallToActionCategory extends ParseObject {



    public String getCategoryName(){

        return getString("categoryName");

    }

    public String getCategoryActionValue(){

        return getString("categoryActionValue");

    }

    /**
     * getInt returns a primitive, so an unset value comes back as 0 rather than null.
     */
    public int getCategoryAction(){

        return getInt("categoryAction");

    }
    /**
     * Adds an objectId match to the unfiltered createQuery. An empty list becomes an
     * OBJECT_NOT_FOUND error, and a null list passes the received error through.
     */
    public static void getInBackground(final String objectId, final GetCallback<CallToActionCategory> callback) {
        ParseQuery<CallToActionCategory> query = createQuery();
        query.whereEqualTo("objectId", objectId);

        query.findInBackground(new CallToActionCategoryFindCallback() {
            protected void doneOnce(List<CallToActionCategory> objects, ParseException e) {
                if (objects != null) {
                    if (objects.size() < 1) {
                        callback.done(null, new ParseException(ParseException.OBJECT_NOT_FOUND,"No id " + objectId + " was found."));
                    } else {
                        callback.done(objects.get(0), e);
                    }
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Returns a query with no filters, ordering or includes; callers add their own.
     */
    public static ParseQuery<CallToActionCategory> createQuery() {

        ParseQuery<CallToActionCategory> query = new ParseQuery<CallToActionCategory>(CallToActionCategory.class);

        return query;
    }

    /**
     * Lists categories whose type equals lowercase ticket. Because every result shares that type,
     * the ascending order on type leaves their relative order to the backend.
     */
    public static void findInBackground(final FindCallback<CallToActionCategory> callback) {
        ParseQuery<CallToActionCategory> query = createQuery();
        query.addAscendingOrder("type");
        query.whereEqualTo("type","ticket");
        query.findInBackground(new CallToActionCategoryFindCallback() {

            protected void doneOnce(List<CallToActionCategory> categories, ParseException e) {
                callback.done(categories, e);
            }
        });
    }


    /**
     * Same once-only delivery rule as CallToActionFindCallback. The first non-null list wins, and
     * a null is forwarded after the first call, or on the first call when its error is not a cache miss.
     */
    private static abstract class CallToActionCategoryFindCallback implements FindCallback<CallToActionCategory> {
        /**
         * Cleared after the first done call, so the cache-miss exemption applies only to that
         * call.
         */
        private boolean isCachedResult = true;
        /**
         * Set when a null is forwarded as well as when a list is forwarded, so doneOnce runs at
         * most once.
         */
        private boolean calledCallback = false;

        public void done(List<CallToActionCategory> categories, ParseException e) {
            if (!calledCallback) {
                if (categories != null) {
                    calledCallback = true;
                    doneOnce(categories, null);
                } else if (!isCachedResult || (e != null && e.getCode() != ParseException.CACHE_MISS)) {
                    calledCallback = true;
                    doneOnce(null, e);
                }
            }
            isCachedResult = false;
        }

        protected abstract void doneOnce(List<CallToActionCategory> categories, ParseException e);
    }
}
