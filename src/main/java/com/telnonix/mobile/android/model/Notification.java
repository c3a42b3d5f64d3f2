/*
 * Maps a Parse "Notification" record to typed accessors, reading promotion details through the
 * included promotion pointer, and builds queries for the current user's notifications. Find
 * methods route results through NotificationFindCallback, which delivers at most once per query,
 * then sort them newest first with NotificationComparator. getInBackground narrows the same query
 * to one objectId and reads the local datastore when AppStatus reports offline. getUri and
 * getNotificationId build and parse "notification/<id>" paths.
 */
package com.telnonix.mobile.android.model;

import android.content.Context;
import android.net.Uri;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Notification ParseObject
 */
@ParseClassName("Notification")
public class Notification extends ParseObject {


    public static final String TYPE_PROMOTION_NOTIFICATION = "TYPE_PROMOTION_NOTIFICATION";
    public static final String TYPE_PROMOTION_BY_STORE_NOTIFICATION = "TYPE_PROMOTION_BY_STORE_NOTIFICATION";
    public static final String TYPE_GENERAL_NOTIFICATION = "TYPE_GENERAL_NOTIFICATION";

    public static final int TYPE_RESPONSE_PROMOTION_NOTIFICATION = 0;
    public static final int TYPE_READ_PROMOTION_NOTIFICATION = 1;

    public static String RESPONSE_ACCEPT = "ACCEPT";
    public static String RESPONSE_DECLINE = "DECLINE";

    /**
     * Plain Java field, not a Parse key, so it is not saved or fetched with the object and starts
     * false on each new instance.
     */
    private boolean feedbackSent;

    public Notification() {

    }

    /**
     * Requires the promotion pointer to be set and fetched, as the queries here include it;
     * without one, this and getPrice, getStartDate, getEndDate and getInstruction throw.
     */
    public String getPromotionName() {
        return getPromotion().getName();
    }

    public String getName() {return getString("name");}

    public String getMessage() {return getString("message");}

    public void setReceivedAt(Date receivedAt) {
        put("receivedAt", receivedAt);
    }

    public Date getReceivedAt() {
        return getDate("receivedAt");
    }

    public void setRespondedAt(Date respondedAt) {
        put("respondedAt", respondedAt);
    }

    public Date getRespondedAt() {
        return getDate("respondedAt");
    }

    public void setResponse(String response) {
        put("response", response);
    }

    public String getResponse() {
        return getString("response");
    }

    public String getFieldUser()
    {
        return getString("fieldUser");
    }

    public Promotion getPromotion() {
        return (Promotion) get("promotion");
    }

    public Number getPrice(){
        return getPromotion().getPrice();
    }

    public Date getStartDate(){
        return getPromotion().getStartDate();
    }

    public Date getEndDate(){
        return getPromotion().getEndDate();
    }

    public String getInstruction(){
        return getPromotion().getInstruction();
    }

    public NotificationType getType() {
        return (NotificationType) get("type");
    }

    public void setFeedbackSent(boolean feedbackSent){
        this.feedbackSent = feedbackSent;
    }

    public boolean isFeedbackSent(){
        // True when the local flag is set, or when the stored record has both a response and a
        // respondedAt; e.g. a fetched record answered ACCEPT with a respondedAt reads as sent
        // while feedbackSent is false.
        return (this.getResponse()!=null && this.getRespondedAt() != null && !this.feedbackSent)  || this.feedbackSent;
    }

    public static ParseQuery<Notification> createQuery() {
        ParseQuery<Notification> query = new ParseQuery<>(Notification.class);
        query.include("promotion");
        query.include("promotion.branch");
        query.include("promotion.retailer");
        query.include("promotion.agency");
        query.include("promotion.type");
        query.include("promotion.product");
        query.include("promotion.product.principle");
        query.include("type");
        query.include("user");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.addDescendingOrder("createdAt");
        // At most three notifications per call; the paged findInBackground uses this limit as its
        // page size.
        query.setLimit(3);
        return query;
    }

    /**
     * Same filters and includes as createQuery, with no limit set here.
     */
    public static ParseQuery<Notification> createQueryWithoutCache() {
        ParseQuery<Notification> query = new ParseQuery<>(Notification.class);
        query.include("promotion");
        query.include("promotion.branch");
        query.include("promotion.retailer");
        query.include("promotion.agency");
        query.include("promotion.type");
        query.include("promotion.product");
        query.include("promotion.product.principle");
        query.include("type");
        query.include("user");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.addDescendingOrder("createdAt");
        return query;
    }

    public static String getNotificationId(Uri uri) {
        List<String> path = uri.getPathSegments();
        // Accepts only exactly two segments starting with "notification": segments [notification,
        // abc123] return abc123, anything else throws a RuntimeException.
        if (path.size() != 2 || !"notification".equals(path.get(0))) {
            throw new RuntimeException("Invalid URI for notification: " + uri);
        }
        return path.get(1);
    }

    public Uri getUri() {
        Uri.Builder builder = new Uri.Builder();
        // Gives the path notification/<objectId>, the two-segment shape getNotificationId expects.
        builder.scheme("twoway");
        builder.path("notification/" + getObjectId());
        return builder.build();
    }

    public static void findInBackground(final FindCallback<Notification> callback) {
        ParseQuery<Notification> query = createQuery();
        query.findInBackground(new NotificationFindCallback() {
            @Override
            protected void doneOnce(List<Notification> objects, ParseException e) {
                if(objects != null){
                    Collections.sort(objects, NotificationComparator.get());
                }
                callback.done(objects, e);
            }
        });
    }

    public static void findInBackground(final FindCallback<Notification> callback, int skipAmount,
                                        ParseQuery<Notification> query) {
        // Skips whole pages of the query's own limit; with createQuery's limit of 3, skipAmount 2
        // skips 6 rows and reads rows 7-9.
        query.setSkip(query.getLimit() * skipAmount);
        query.findInBackground(new NotificationFindCallback() {
            @Override
            protected void doneOnce(List<Notification> objects, ParseException e) {
                if(objects != null){
                    Collections.sort(objects, NotificationComparator.get());
                }
                callback.done(objects, e);
            }
        });
    }

    public static void getInBackground(Context context, final String objectId,
                                       final GetCallback<Notification> callback) {
        ParseQuery<Notification> query = createQuery();
        // The current-user filter and the limit of three from createQuery still apply.
        query.whereEqualTo("objectId", objectId);
        if (!AppStatus.getInstance(context).isOnline()) {
            // Offline, the query reads the local datastore instead of the network.
            query.fromLocalDatastore();
        }
        query.findInBackground(new NotificationFindCallback() {
            @Override
            protected void doneOnce(List<Notification> objects, ParseException e) {
                if (objects != null) {
                    // An empty list is reported as OBJECT_NOT_FOUND, so callers see one error
                    // path.
                    if (objects.size() < 1) {
                        callback.done(null, new ParseException(ParseException.OBJECT_NOT_FOUND,
                                "No notification with id " + objectId + " was found."));
                    } else {
                        // e is null here, because NotificationFindCallback drops the error
                        // whenever a list arrives.
                        callback.done(objects.get(0), e);
                    }
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Unlike the Communication version, both branches set calledCallback, so each query reaches
     * doneOnce at most once.
     */
    private static abstract class NotificationFindCallback implements FindCallback<Notification> {
        /**
         * When a query's cache policy uses local data, the callback may get called twice: once with data from the cache,
         * then again with fresher data from the network. To avoid confusing developers, we only call this method once for
         * each query.
         */
        private boolean isCachedResult = true;
        private boolean calledCallback = false;
        protected abstract void doneOnce(List<Notification> notifications, ParseException e);

        /**
         * Same rule as Communication. A null result on the first call is skipped only when it is
         * a cache miss.
         */
        public void done(List<Notification> notifications, ParseException e) {
            if (!calledCallback) {
                if (notifications != null) {
                    calledCallback = true;
                    doneOnce(notifications, null);
                } else if (!isCachedResult
                        || (e != null && e.getCode() != ParseException.CACHE_MISS)) {
                    calledCallback = true;
                    doneOnce(null, e);
                } 
            }
            isCachedResult = false;
        }
    }



}
