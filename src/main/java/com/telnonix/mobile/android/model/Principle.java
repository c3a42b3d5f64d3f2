/*
 * Maps the Principle Parse class, with its name, thumbnail and asset list, and builds the queries
 * the app runs against it. Most queries drop records marked inactive, order by Name, include the
 * assets and agency pointers and, unless the local FunctionDB holds a function under code 114,
 * keep only the current user's agency. Replies go through PrincipleFindCallback, which hands the
 * caller at most one non-null list. Offline reads go to the local datastore or to a named pin.
 */
package com.telnonix.mobile.android.model;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.ui.FunctionDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

@ParseClassName("Principle")
public class Principle extends ParseObject {

    public Principle() {
    }

    public String getName() {
        return getString("Name");
    }

    public void setName(String value) {
        put("Name", value);
    }

    public String getThumbnail() {
        return getString("thumbnail");
    }

    /**
     * Appends to the current assets list, or to a new one, and puts the whole list back so the
     * field counts as changed. Nothing stops the same asset being added twice, and the change
     * stays local until the object is saved.
     */
    public void setAsset(PrincipleAsset value) {
        ArrayList<PrincipleAsset> list = getAssets();
        if (list == null) {
            list = new ArrayList<PrincipleAsset>();
            list.add(value);
        } else {
            list.add(value);
        }
        put("assets", list);
    }

    public ArrayList<PrincipleAsset> getAssets() {
        return (ArrayList<PrincipleAsset>) get("assets");
    }

    /**
     * Returns true when FunctionDB lists at least one functionality under code 114; callers invert
     * it, so an empty list turns the agency filter on.
     */
    private static boolean principleFilterCheck(Context context) {
        boolean check = false;

        FunctionDB functions = new FunctionDB(context);

        List<Functionality> list = functions.getAllFunctionsCode("114");

        if (list.size() > 0) {
            check = true;
        }
        return check;
    }

    private static ParseQuery<Principle> createQuery(Context context) {
        ParseQuery<Principle> query = new ParseQuery<Principle>(Principle.class);
        query.include("assets");
        query.include("agency");

        boolean agencyFilter = !principleFilterCheck(context);

        // Needs a logged-in current user, whose agency value becomes the required match.
        if (agencyFilter == true) {
            query.whereEqualTo("agency", ParseUser.getCurrentUser().get("agency"));
        }

        // Not-equal-to false keeps principles whose isActive is true or missing, not only those
        // set to true.
        query.whereNotEqualTo("isActive", false);
        query.addAscendingOrder("Name");
        query.setLimit(1000);
        return query;
    }

    public static String getPrincipleId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        boolean ok = true;
        if (segments.size() != 2) {
            ok = false;
        } else if (!"principle".equals(segments.get(0))) {
            ok = false;
        }
        if (!ok) {
            throw new RuntimeException("Invalid URI for principle: " + uri);
        }
        return segments.get(1);
    }

    public Uri getUri() {
        Uri.Builder b = new Uri.Builder();
        b.scheme("twoway");
        b.path("principle/" + getObjectId());
        return b.build();
    }

    /**
     * Offline, the same filtered query runs against the local datastore, so only principles stored
     * there can be found.
     */
    public static void getInBackground(Context ctx, String objectId, final GetCallback<Principle> callback) {
        ParseQuery<Principle> query = createQuery(ctx);

        AppStatus status = AppStatus.getInstance(ctx);
        if (!status.isOnline()) {
            query.fromLocalDatastore();
        }
        query.whereEqualTo("objectId", objectId);
        query.findInBackground(new PrincipleFindCallback() {
            protected void doneOnce(List<Principle> principles, ParseException e) {
                if (principles != null) {
                    // An empty list becomes an OBJECT_NOT_FOUND error naming the id; a hit passes
                    // the first principle with a null error.
                    if (principles.size() < 1) {
                        callback.done(null, new ParseException(ParseException.OBJECT_NOT_FOUND,
                                "No Principle with id " + objectId + " was found."));
                    } else {
                        callback.done(principles.get(0), e);
                    }
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    public static void findInBackground(final FindCallback<Principle> callback, Context ctx) {
        ParseQuery<Principle> query = createQuery(ctx);
        // Overrides the 1000 limit set by createQuery, so at most 100 principles come back.
        query.setLimit(100);
        query.findInBackground(new PrincipleFindCallback() {
            protected void doneOnce(List<Principle> principles, ParseException e) {
                if (principles != null) {
                    // Re-sorts by name ignoring case, so apple comes before Banana whatever order
                    // the query returned.
                    Collections.sort(principles, PrincipleComparator.get());
                }
                callback.done(principles, e);
            }
        });

    }

    public static void findInBackground(String query, final FindCallback<Principle> callback, Context context) {

        // Builds the same filters as createQuery inline and adds a name match, so the two sets of
        // filters must be kept in step by hand.
        ParseQuery<Principle> principleQuery = new ParseQuery<Principle>(Principle.class);
        principleQuery.include("assets");
        principleQuery.include("agency");

        boolean agencyFilter = !principleFilterCheck(context);

        if (agencyFilter == true) {
            principleQuery.whereEqualTo("agency", ParseUser.getCurrentUser().get("agency"));
        }

        principleQuery.whereNotEqualTo("isActive", false);
        principleQuery.addAscendingOrder("Name");
        // The query text is matched case-insensitively as a literal string. For example, "a.c"
        // does not match "abc".
        principleQuery.whereMatches("Name", Pattern.quote(query), "i");
        principleQuery.setLimit(1000);
        principleQuery.findInBackground(new PrincipleFindCallback() {
            @Override
            protected void doneOnce(List<Principle> someObjects, ParseException e) {
                callback.done(someObjects, e);
            }
        });
    }


    /**
     * Adds no agency filter and includes no pointers, so any active principle whose name contains
     * the text can match.
     */
    public static void findPrincipleInBackground(String query, final FindCallback<Principle> callback, Context context) {

        Log.d("PRINCIPLE", "Search " + query);
        ParseQuery<Principle> principleQuery = new ParseQuery<Principle>(Principle.class);

        principleQuery.whereNotEqualTo("isActive", false);
        principleQuery.whereMatches("Name", Pattern.quote(query), "i");
        principleQuery.addAscendingOrder("Name");
        principleQuery.setLimit(1000);
        principleQuery.findInBackground(new PrincipleFindCallback() {
            @Override
            protected void doneOnce(List<Principle> someObjects, ParseException e) {
                Log.d("PRINCIPLE", "Find " + (someObjects != null ? someObjects.size() : 0));
                callback.done(someObjects, e);
            }
        });

    }

    /**
     * Finds one page of principles, sorted by name.
     * When offline, the results come from the given pin.
     */
    public static void findInBackground(Context ctx, String pinName,
                                        final FindCallback<Principle> callback, int page) {

        ParseQuery<Principle> query = Principle.createQuery(ctx);

        AppStatus status = AppStatus.getInstance(ctx);
        if (!status.isOnline()) {
            query.fromPin(pinName);

        }
        // Pages start at zero: with the 1000 limit from createQuery, page 2 skips 2000 results.
        query.setSkip(query.getLimit() * page);

        query.findInBackground(new PrincipleFindCallback() {
            protected void doneOnce(List<Principle> principles, ParseException e) {
                callback.done(principles, e);
            }
        });
    }


    @Override
    public String toString() {
        return getName();
    }

    /**
     * Delivers results at most once. A null list without an error on the first call is ignored, and
     * later lists after a delivery are dropped.
     */
    private abstract static class PrincipleFindCallback implements FindCallback<Principle> {

        /**
         * Only the first reply may be an ignorable cache reply; afterwards every null result is
         * passed on while no list has been delivered.
         */
        private boolean isCachedResult = true;
        private boolean calledCallback = false;

        public void done(List<Principle> someObjects, ParseException e) {
            if (!calledCallback) {
                if (someObjects != null) {
                    calledCallback = true;
                    doneOnce(someObjects, null);
                } else if (!isCachedResult || e != null) {
                    doneOnce(null, e);
                }
            }
            isCachedResult = false;
        }

        abstract protected void doneOnce(List<Principle> someObjects, ParseException e);

    }
}
