/*
 * Maps the Product Parse class and builds the queries that list products. Products are filtered
 * through an inner Principle query: their principle must be active, optionally a given one, and,
 * unless FunctionDB holds a function under code 114, in the current user's agency. Products
 * themselves must not be inactive, and come back sorted by Name with the principle pointer
 * included, 50 at a time by default. Replies go through ProductFindCallback; offline reads use the
 * local datastore or a named pin.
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
import com.telnonix.mobile.android.ui.FunctionDB;

import java.util.List;

@ParseClassName("Product")
public class Product extends ParseObject {

    public Product() {
    }

    public String getName() {
        return getString("Name");
    }

    public String getThumbnail() {
        return getString("thumbnail");
    }

    public Principle getPrinciple() {
        return (Principle) get("principle");
    }

    /**
     * True when FunctionDB has any functionality under code 114; createQuery inverts it to decide
     * on the agency filter.
     */
    private static boolean userFilters(Context context) {
        boolean check = false;

        FunctionDB functions = new FunctionDB(context);

        List<Functionality> list = functions.getAllFunctionsCode("114");

        if (list.size() > 0) {
            check = true;
        }
        return check;
    }

    /**
     * A null principleId leaves the inner query open to every active principle.
     */
    private static ParseQuery<Product> createQuery(Context context, String principleId) {
        ParseQuery<Principle> principleQuery = new ParseQuery<Principle>(Principle.class);
        principleQuery.whereNotEqualTo("isActive", false);
        if (principleId != null) {
            principleQuery.whereEqualTo("objectId", principleId);
        }

        ParseQuery<Product> query = new ParseQuery<Product>(Product.class);
        boolean agencyFilter = !userFilters(context);

        if (agencyFilter == true) {
            // The agency match goes on the inner principle query, so products are filtered by
            // their principle's agency; this needs a logged-in current user.
            principleQuery.whereEqualTo("agency", ParseUser.getCurrentUser().get("agency"));
        }

        // Keeps only products whose principle pointer matches a record of the inner query.
        query.whereMatchesQuery("principle", principleQuery);
        query.whereNotEqualTo("isActive", false);

        query.include("principle");
        query.addAscendingOrder("Name");
        // This 50 is the page size the paged finder multiplies into its skip.
        query.setLimit(50);
        return query;
    }

    public static String getProductId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        boolean ok = true;
        if (segments.size() != 2) {
            ok = false;
        } else if (!"product".equals(segments.get(0))) {
            ok = false;
        }
        if (!ok) {
            throw new RuntimeException("Invalid URI for product: " + uri);
        }
        return segments.get(1);
    }

    public Uri getUri() {
        Uri.Builder b = new Uri.Builder();
        b.scheme("twoway");
        b.path("product/" + getObjectId());
        return b.build();
    }

    public static void getInBackground(Context ctx, String objectId, final GetCallback<Product> callback) {
        ParseQuery<Product> query = createQuery(ctx, null);
        query.whereEqualTo("objectId", objectId);

        AppStatus status = AppStatus.getInstance(ctx);
        // Offline, the lookup runs against the local datastore, so only products stored there are
        // found.
        if (!status.isOnline()) {
            query.fromLocalDatastore();
        }
        query.findInBackground(new ProductFindCallback() {
            protected void doneOnce(List<Product> products, ParseException e) {
                if (products != null) {
                    // An empty list becomes an OBJECT_NOT_FOUND error naming the id; a hit passes
                    // the first product with a null error.
                    if (products.size() < 1) {
                        callback.done(null, new ParseException(ParseException.OBJECT_NOT_FOUND,
                                "No Product with id " + objectId + " was found."));
                    } else {
                        callback.done(products.get(0), e);
                    }
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    public static void findInBackground(final FindCallback<Product> callback, Context ctx) {
        ParseQuery<Product> query = createQuery(ctx, null);
        // Raises the limit from 50 to 100 for this unpaged list.
        query.setLimit(100);
        query.findInBackground(new ProductFindCallback() {
            protected void doneOnce(List<Product> products, ParseException e) {
                callback.done(products, e);
            }
        });
    }


    public static void findInBackground(String pinName, String principleId, Context ctx,
                                        final FindCallback<Product> callback, int page) {

        ParseQuery<Product> query = Product.createQuery(ctx, principleId);

        AppStatus status = AppStatus.getInstance(ctx);
        if (!status.isOnline()) {
            query.fromPin(pinName);
        }
        // Pages start at zero: page 2 skips 100 products with the limit of 50.
        query.setSkip(query.getLimit() * page);

        query.findInBackground(new ProductFindCallback() {
            protected void doneOnce(List<Product> products, ParseException e) {
                callback.done(products, e);
            }
        });
    }

    /**
     * Delivers at most one result. A null list from a cache miss is ignored on the first call;
     * other null results are passed on.
     */
    private abstract static class ProductFindCallback implements FindCallback<Product> {

        /**
         * Only the first reply counts as a possible cache reply.
         */
        private boolean isCachedResult = true;
        private boolean calledCallback = false;

        public void done(List<Product> someObjects, ParseException e) {
            if (!calledCallback) {
                if (someObjects != null) {
                    calledCallback = true;
                    doneOnce(someObjects, null);
                } else if (!isCachedResult || (e != null && e.getCode() != ParseException.CACHE_MISS)) {
                    // A first-reply null list is dropped when its error is null or CACHE_MISS;
                    // later null replies are passed on without setting calledCallback.
                    doneOnce(null, e);
                }
            }
            isCachedResult = false;
        }

        abstract protected void doneOnce(List<Product> someObjects, ParseException e);

    }
}
