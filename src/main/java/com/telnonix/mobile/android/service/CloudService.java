/*
 * Wraps server cloud functions for applications, service calls and the news feed behind static
 * methods that report back through listener objects. Each method fills a new HashMap of named
 * parameters and starts ParseCloud.callFunctionInBackground. The completion callback passes the
 * result to a success method on the listener when no ParseException arrived; otherwise it prints
 * the stack trace and calls onParseAsyncTaskError. The FunctionCallback type argument states the
 * result shape expected from each function, and that shape picks the listener method: maps, lists,
 * a single object or a Boolean. The class keeps no fields, so each call stands alone and results
 * arrive in whatever order the server answers.
 */
package com.telnonix.mobile.android.service;

import android.content.Context;
import android.util.Log;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.telnonix.mobile.android.interfaces.ParseArrayCallbackListener;
import com.telnonix.mobile.android.interfaces.ParseObjectArrayCallbackListener;
import com.telnonix.mobile.android.interfaces.ParseObjectCallback;
import com.telnonix.mobile.android.interfaces.ParseObjectCallbackListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CloudService {

    /**
     * Fetches one page of applications for a store. skip is sent as a string, so skip 20 goes out
     * as "20", unlike getNewsFeed, which sends a number.
     */
    public static void getApplications(final Context context, final ParseArrayCallbackListener listener, final String storeCode, int skip) {
        // A new map is built for each call, so parameters from one request never carry into
        // another.
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("storeCode", storeCode);
        params.put("skip", String.valueOf(skip));
        ParseCloud.callFunctionInBackground("getApplications", params,
                new FunctionCallback<HashMap<String, List<HashMap<String, Object>>>>() {
                    public void done(HashMap<String, List<HashMap<String, Object>>> object, ParseException e) {
                        if (e == null) {
                            listener.onParseAsyncTaskComplete(object);
                        } else {
                            // The stack trace is printed before the listener is told, and the
                            // listener receives the same exception object.
                            e.printStackTrace();
                            listener.onParseAsyncTaskError(e);
                            // The store code and skip are also logged under the APPLICATION tag,
                            // so a failed page can be matched to its request.
                            Log.d("APPLICATION", "Fail Network: " + storeCode + "_" + skip);
                        }
                    }
                });
    }

    /**
     * Lists service calls for one applicator, who is sent as userId. isOpen travels as a boolean,
     * and skip again travels as a string.
     */
    public static void getServiceCalls(final Context context, final ParseObjectArrayCallbackListener listener, final String applicatorId, final boolean isOpenCall, int skip) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userId", applicatorId);
        params.put("isOpen", isOpenCall);
        params.put("skip", String.valueOf(skip));
        ParseCloud.callFunctionInBackground("getServiceCalls", params,
                new FunctionCallback< ArrayList<ParseObject> >() {
                    public void done(ArrayList<ParseObject> object, ParseException e) {
                        if (e == null) {
                            listener.onParseAsyncTaskComplete(object);
                        } else {
                            e.printStackTrace();
                            listener.onParseAsyncTaskError(e);
                            Log.d("SERVICE CALLS", "Fail Network: " + applicatorId + "_" + skip);
                        }
                    }
                });
    }

    /**
     * Sends the service call id and the arrival Date. The result is handed on as a list of
     * ParseObjects to the same listener type used for service call lists.
     */
    public static void checkIn(final Context context, final ParseObjectArrayCallbackListener listener, final String serviceCallId, final Date arrivedAt) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("serviceCallId", serviceCallId);
        params.put("arrivedAt", arrivedAt);
        ParseCloud.callFunctionInBackground("getServiceCalls", params,
                new FunctionCallback< ArrayList<ParseObject> >() {
                    public void done(ArrayList<ParseObject> object, ParseException e) {
                        if (e == null) {
                            listener.onParseAsyncTaskComplete(object);
                        } else {
                            e.printStackTrace();
                            listener.onParseAsyncTaskError(e);
                            Log.d("CHECKIN", "Fail Network: ");
                        }
                    }
                });
    }

    /**
     * Parameter names differ from the keys the server receives: hotLineNotes becomes hotlineNotes,
     * kmsTravelled becomes kmTravelled, monoMeterReading becomes blackAndWhiteMeterReading and
     * partsRequired becomes partsRequested.
     */
    public static void updateServiceCall(final Context context, final ParseObjectCallback listener, final String serviceCallId, final String hotLineNotes, final double kmsTravelled, final double monoMeterReading, final double colorMeterReading, final String partsUsed, final String partsRequired) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("serviceCallId", serviceCallId);
        params.put("hotlineNotes", hotLineNotes);
        params.put("kmTravelled", kmsTravelled);
        params.put("blackAndWhiteMeterReading", monoMeterReading);
        params.put("colorMeterReading", colorMeterReading);
        // partsUsed must not be null because isEmpty is called on it directly, while partsRequired
        // may be null. An empty string for either leaves its key out of the request entirely.
        if(!partsUsed.isEmpty()) {
            params.put("partsUsed", partsUsed);
        }
        if(partsRequired != null && !partsRequired.isEmpty()) {
            params.put("partsRequested", partsRequired);
        }

        ParseCloud.callFunctionInBackground("updateServiceCall", params,
                new FunctionCallback< ParseObject >() {
                    public void done(ParseObject results, ParseException e) {
                        if (e == null) {
                            // A single updated ParseObject comes back, unlike the list and map
                            // results of the other service call methods.
                            listener.onParseAsyncTaskComplete(results);
                        } else {
                            e.printStackTrace();
                            listener.onParseAsyncTaskError(e);
                        }
                    }
                });
    }

    /**
     * Looks up applications by an identity number sent as rsaId; the resulting map of ParseObject
     * lists goes to onParseAsyncTaskComplete.
     */
    public static void getFilterApplications(final Context context, final ParseObjectCallbackListener listener, String idNumber) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("rsaId", idNumber);
        ParseCloud.callFunctionInBackground("getFilterApplications", params,
                new FunctionCallback<HashMap<String, List<ParseObject>>>() {
                    public void done(HashMap<String, List<ParseObject>> object, ParseException e) {
                        if (e == null) {
                            listener.onParseAsyncTaskComplete(object);
                        } else {
                            e.printStackTrace();
                            listener.onParseAsyncTaskError(e);
                            Log.d("APPLICATION", "Fail Network: " + idNumber);
                        }
                    }
                });
    }

    /**
     * The id is sent as an integer, and the result has the same map shape as in
     * getFilterApplications.
     */
    public static void getApplicationById(final Context context, final ParseObjectCallbackListener listener, int applicationId) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("id", applicationId);
        ParseCloud.callFunctionInBackground("getApplicationById", params,
                new FunctionCallback<HashMap<String, List<ParseObject>>>() {
                    public void done(HashMap<String, List<ParseObject>> results, ParseException e) {
                        if (e == null) {
                            listener.onParseAsyncTaskComplete(results);
                        } else {
                            e.printStackTrace();
                            listener.onParseAsyncTaskError(e);
                        }
                    }
                });
    }

    /**
     * Pages the feed ten items at a time: the limit is fixed at 10, so skip values 0, 10 and 20
     * fetch successive pages. Here skip is sent as a number.
     */
    public static void getNewsFeed(final ParseObjectCallbackListener listener, String userId, int skip) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userId", userId);
        params.put("limit", 10);
        params.put("skip", skip);

        ParseCloud.callFunctionInBackground("getNewsFeed", params,
                new FunctionCallback<HashMap<String, List<HashMap<String, Object>>>>() {
                    public void done(HashMap<String, List<HashMap<String, Object>>> results, ParseException e) {

                        if (e == null) {
                            // Map results go to onParseAsyncTaskMapComplete rather than
                            // onParseAsyncTaskComplete, which the application lookups use.
                            listener.onParseAsyncTaskMapComplete(results);

                        } else {
                            e.printStackTrace();
                            listener.onParseAsyncTaskError(e);
                        }
                    }
                });
    }

    //user activity request
    public static void getActivityFeed(final ParseObjectCallbackListener listener, String userId, int skip) {
        // Uses the same paging as getNewsFeed, with limit 10 and a numeric skip, against the
        // getUserActivity function.
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userId", userId);
        params.put("limit", 10);
        params.put("skip", skip);

        ParseCloud.callFunctionInBackground("getUserActivity", params,
                new FunctionCallback<HashMap<String, List<HashMap<String, Object>>>>() {
                    public void done(HashMap<String, List<HashMap<String, Object>>> results, ParseException e) {

                        if (e == null) {
                            listener.onParseAsyncTaskMapComplete(results);

                        } else {
                            e.printStackTrace();
                            listener.onParseAsyncTaskError(e);
                        }
                    }
                });
    }

    /**
     * The function returns a plain list of maps, delivered through onParseAsyncTaskListComplete.
     */
    public static void getNewsFeedComment(final ParseObjectCallbackListener listener, int newsFeedId){
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("newsFeedItemId", newsFeedId);
        ParseCloud.callFunctionInBackground("getCommentsForNewsFeedItem", params,
                new FunctionCallback<List<HashMap<String, Object>>>() {
                    public void done(List<HashMap<String, Object>> object, ParseException e) {
                        if (e == null) {
                            listener.onParseAsyncTaskListComplete(object);
                        } else {
                            e.printStackTrace();
                            listener.onParseAsyncTaskError(e);
                        }
                    }
                });
    }

    /**
     * Posts comment text from one user on one feed item; the function answers with a list of maps,
     * which is passed to the list listener method.
     */
    public static void PostNewsFeedComment(final ParseObjectCallbackListener listener, String userId, int newsFeedId, String comment){
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userId", userId);
        params.put("newsFeedId", newsFeedId);
        params.put("text", comment);

        ParseCloud.callFunctionInBackground("comment", params,
                new FunctionCallback<List<HashMap<String, Object>>>() {
                    public void done(List<HashMap<String, Object>> object, ParseException e) {
                        if (e == null) {
                            listener.onParseAsyncTaskListComplete(object);
                        } else {
                            e.printStackTrace();
                            listener.onParseAsyncTaskError(e);
                        }
                    }
                });
    }

    /**
     * liked is always sent as 1, and no parameter of this method changes it; the Boolean result
     * goes to onParseAsyncTaskBooleanComplete.
     */
    public static void PostNewsFeedLike(final ParseObjectCallbackListener listener, String userId, int newsFeedId){
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userId", userId);
        params.put("newsFeedId", newsFeedId);
        params.put("liked", 1 );

        ParseCloud.callFunctionInBackground("like", params,
                new FunctionCallback<Boolean>() {
                    public void done(Boolean object, ParseException e) {
                        if (e == null) {
                            listener.onParseAsyncTaskBooleanComplete(object);
                        } else {
                            e.printStackTrace();
                            listener.onParseAsyncTaskError(e);
                        }
                    }
                });
    }



}
