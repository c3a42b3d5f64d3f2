/*
 * Maps a server iSpy record onto typed accessors for its linked objects, text fields and photo
 * list, and builds the queries that load such records. Every query builder filters on the
 * signed-in user's agency, so getCurrentUser must return a user before any finder runs. The
 * finders pick a builder, read from a named local pin instead of the network when AppStatus
 * reports offline, and route results through iSpyFindCallback, which forwards at most one non-null
 * list. getUri puts the objectId into a Uri path, and getiSpyId takes it back out.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@ParseClassName("iSpy")
public class iSpy extends ParseObject {

    /**
     * Object getters cast the raw field value; an unset field gives null, and a field holding
     * another type throws ClassCastException.
     */
    public Agency getAgency() {
        return (Agency) get("agency");
    }
    public void setAgency(Agency newAgency) {
        put("agency", newAgency);
    }

    public ParseUser getCreatedBy() {
        return getParseUser("createdBy");
    }
    public void setCreatedBy(ParseUser user) {
        put("createdBy", user);
    }

    public Principle getPrinciple() {
        return (Principle) get("principle");
    }
    public void setPrinciple(Principle newPrinciple) {
        put("principle", newPrinciple);
    }
    public Branch getBranch() {
        return (Branch) get("branch");
    }
    public void setBranch(Branch newBranch) {
        put("branch", newBranch);
    }

    public Retailer getRetailer() {
        return (Retailer) get("retailer");
    }
    public void setRetailer(Retailer newRetailer) {
        put("retailer", newRetailer);
    }

    public Product getProduct() {
        return (Product) get("product");
    }
    public void setProduct(Product newProduct) {
        put("product", newProduct);
    }

    public Ticket getTicket() {
        return (Ticket) get("ticket");
    }
    public void setTicket(Ticket newTicket) {
        put("ticket", newTicket);
    }

    public String getMessage() {
        return getString("message");
    }
    public void setCategory(String category) {
        put("category",category);
    }

    public String getCategory() {
        return getString("category");
    }
    public void setMessage(String message) {
        put("message",message);
    }

    public void setOfflineTimeStamp(String offlineTimeStamp) {
        put("offlineTimeStamp",offlineTimeStamp);
    }
    public String getOfflineTimeStamp() {

        return getString("offlineTimeStamp");
    }

    /**
     * Appends rather than replaces: with two photos stored, a call leaves three, and passing the
     * same photo twice stores it twice. A missing list is started fresh, and put writes the list
     * back either way.
     */
    public void setPhoto(Photo photo) {
        ArrayList<Photo> photoList = getPhotos();
        if(photoList == null) {
            photoList = new ArrayList<Photo>();
            photoList.add(photo);
        } else {
            photoList.add(photo);
        }
        put("photos", photoList);
    }

    public void setPhotos(List<Photo> photo) {
        put("photos", photo);
    }


    /**
     * Unchecked cast of the raw field; null when no photos are set, which setPhoto relies on.
     */
    public ArrayList<Photo> getPhotos() {
        return (ArrayList<Photo>) get("photos");
    }

    /**
     * Up to 1000 of the agency's records, newest first, with photos expanded; unlike the other
     * builders it does not filter by creator or require photos.
     */
    private static ParseQuery<iSpy> createStatsQuery() {
        ParseQuery<iSpy> query = new ParseQuery<iSpy>(iSpy.class);
        query.include("photos");
        query.whereEqualTo("agency", ParseUser.getCurrentUser().get("agency"));
        query.addDescendingOrder("createdAt");
        query.setLimit(1000);
        return query;
    }

    /**
     * Only the current user's own records in their agency that have photos, with agency, creator,
     * principle and ticket status fetched in the same request.
     */
    private static ParseQuery<iSpy> createQuery() {
        ParseQuery<iSpy> query = new ParseQuery<iSpy>(iSpy.class);
        query.include("photos");
        query.include("agency");
        query.include("createdBy");
        query.include("principle");
        query.include("ticket.status");
        query.whereExists("photos");
        query.whereEqualTo("createdBy", ParseUser.getCurrentUser());
        query.whereEqualTo("agency", ParseUser.getCurrentUser().get("agency"));
        query.addDescendingOrder("createdAt");
        return query;
    }

    /**
     * Expands every pointer field, down to the status of each ticket status comment, and drops the
     * photos-exists filter so a record without photos can still be fetched by id.
     */
    private static ParseQuery<iSpy> createLargeQuery() {
        ParseQuery<iSpy> query = new ParseQuery<iSpy>(iSpy.class);
        query.include("photos");
        query.include("agency");
        query.include("createdBy");
        query.include("principle");
        query.include("branch.retailer");
        query.include("product");
        query.include("ticket.status");
        query.include("ticket.ticketStatusComments.status");
        query.whereEqualTo("createdBy", ParseUser.getCurrentUser());
        query.whereEqualTo("agency", ParseUser.getCurrentUser().get("agency"));
        query.addDescendingOrder("createdAt");
        return query;
    }

    /**
     * createQuery plus an equality filter on principle.
     */
    private static ParseQuery<iSpy> createQueryForPrinciple(Principle principle) {
        ParseQuery<iSpy> query = new ParseQuery<iSpy>(iSpy.class);
        query.include("photos");
        query.include("agency");
        query.include("createdBy");
        query.include("principle");
        query.include("ticket.status");
        query.whereExists("photos");
        query.whereEqualTo("createdBy", ParseUser.getCurrentUser());
        query.whereEqualTo("agency", ParseUser.getCurrentUser().get("agency"));
        query.whereEqualTo("principle", principle);
        query.addDescendingOrder("createdAt");
        return query;
    }

    /**
     * Path segments [ispy, abc] give abc; [ispy] or [task, abc] throw a RuntimeException instead
     * of returning null.
     */
    public static String getiSpyId(Uri uri) {
        List<String> pathSegs = uri.getPathSegments();
        if (pathSegs.size() != 2 || !"ispy".equals(pathSegs.get(0))) {
            throw new RuntimeException("Invalid URI for ispy: " + uri);
        }
        return pathSegs.get(1);
    }

    /**
     * No authority is set, so the path ispy/<objectId> splits into exactly the two segments
     * getiSpyId checks for.
     */
    public Uri getUri() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("twoway");
        builder.path("ispy/" + getObjectId());
        return builder.build();
    }

    /**
     * Pages 25 at a time: page 0 covers rows 0 to 24, and page 2 sets skip 50 for rows 50 to 74. A
     * non-null principle narrows the results to that principle.
     */
    public static void findInBackground(final Context context, final String pinName, final FindCallback<iSpy> callback, Principle principle, int page, boolean onlyPrinciple) {
        ParseQuery<iSpy> iSpyParseQuery;

        if(principle != null) {
            iSpyParseQuery = createQueryForPrinciple(principle);
        } else {
            iSpyParseQuery = createQuery();
        }
        AppStatus status = AppStatus.getInstance(context);
        // Offline, only objects pinned earlier under pinName are searched, so the results depend
        // on what was pinned.
        if(!status.isOnline()) {
            iSpyParseQuery.fromPin(pinName);
        }
        iSpyParseQuery.setLimit(25);
        iSpyParseQuery.setSkip(25 * page);
        iSpyParseQuery.findInBackground(new iSpyFindCallback() {
            @Override
            protected void doneOnce(List<iSpy> reports, ParseException error) {
                if (reports != null) {
                    // Sorts the list in place, newest first, before the caller gets it, for pinned
                    // and server results alike.
                    Collections.sort(reports, iSpyComparator.get());
                }
                callback.done(reports, error);
            }
        });
    }

    public static void findInBackground(final FindCallback<iSpy> callback) {
        ParseQuery<iSpy> query = createStatsQuery();
        query.findInBackground(new iSpyFindCallback() {
            @Override
            protected void doneOnce(List<iSpy> reports, ParseException error) {
                callback.done(reports, error);
            }
        });
    }

    public static void getInBackground(final Context context, final String pinName, final String id, final GetCallback<iSpy> callback) {
        ParseQuery<iSpy> query = createLargeQuery();
        AppStatus status = AppStatus.getInstance(context);
        if(!status.isOnline()) {
            query.fromPin(pinName);
        }
        // Combined with the detail query's filters, the record must also belong to the current
        // user and agency to be found.
        query.whereEqualTo("objectId", id);
        query.findInBackground(new iSpyFindCallback() {
            @Override
            protected void doneOnce(List<iSpy> list, ParseException e) {
                if(list != null) {
                    // An empty list becomes an OBJECT_NOT_FOUND error naming the id, instead of a
                    // null object with no error.
                    if(list.size() < 1) {
                        callback.done(null, new ParseException(ParseException.OBJECT_NOT_FOUND, "No ispy with id " + id + " was found."));
                    } else {
                        callback.done(list.get(0), e);
                    }
                } else {
                    callback.done(null, e);
                }
            }
        });
    }



    /**
     * Forwards at most one successful result. None of these queries sets a cache policy, so the
     * first call is the only answer and an error from it reaches the caller. A later
     * non-null list is dropped once one has been delivered.
     */
    private static abstract class iSpyFindCallback implements FindCallback<iSpy> {
        private boolean isCachedResult = false;
        private boolean calledCallback = false;

        @Override
        public void done(List<iSpy> list, ParseException e) {
            if (!calledCallback) {
                if (list != null) {
                    calledCallback = true;
                    doneOnce(list, null);
                } else if (!isCachedResult) {
                    // Errors reach the caller only when no list has been delivered and the failure
                    // is not from a cached call.
                    doneOnce(null, e);
                }
            }

            isCachedResult = false;
        }

        /**
         * Receives either a non-null list with a null error, or a null list with the error done
         * was given; a list arrives here at most once per callback object.
         */
        protected abstract void doneOnce(List<iSpy> list, ParseException e);
    }
}
