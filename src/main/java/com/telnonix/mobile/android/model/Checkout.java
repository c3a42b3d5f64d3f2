/*
 * Maps Checkout rows of the Parse backend, which record a sign-off's branch, staff, signature
 * file, sign-off type, creator and location. The two query builders fetch the current user's
 * latest checkout at a branch, one with its creator and branch included and one without.
 */
package com.telnonix.mobile.android.model;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

@ParseClassName("Checkout")
public class Checkout extends ParseObject {
    public Branch getBranch(){
        return (Branch)get("branch");
    }

    public ParseUser getCreatedBy(){
        return getParseUser("createdBy");
    }

    public ParseGeoPoint getGeoLocation(){
        return getParseGeoPoint("geoLocation");
    }

    public void setBranch(Branch branch){
        put("branch",branch);
    }

    public void setStaff(Staff staff){

        put("staff", staff);

    }

    public void setSignature(ParseFile file){

        // Stored under the signOffSignature key, not the userSignature key that CallToAction
        // writes.
        put("signOffSignature",file);

    }

    /**
     * Writes the int as given; no range is checked here.
     */
    public void SetSignOffType(int value){

        put("signOffType",value);
    }

    public void setCreatedBy(ParseUser value){
        put("createdBy",value);
    }

    public void setGeoLocation(ParseGeoPoint value){
        put("geoLocation",value);
    }

    /**
     * Returns the single latest checkout by the current user at the given branch, with creator and
     * branch fetched.
     */
    public static ParseQuery<Checkout> createQuery(Branch branchObject) {
        ParseQuery<Checkout> query = new ParseQuery<Checkout>(Checkout.class);
        query.include("createdBy");
        query.include("branch");
        query.whereEqualTo("createdBy",ParseUser.getCurrentUser());
        query.whereEqualTo("branch",branchObject);
        query.addDescendingOrder("createdAt");
        query.setLimit(1);
        return query;
    }

    /**
     * Same filter and limit as createQuery, but without includes, so branch and createdBy come
     * back as unfetched pointers.
     */
    public static ParseQuery<Checkout> createLightQuery(Branch branchObject) {
        ParseQuery<Checkout> query = new ParseQuery<Checkout>(Checkout.class);
        query.whereEqualTo("createdBy",ParseUser.getCurrentUser());
        query.whereEqualTo("branch",branchObject);
        query.addDescendingOrder("createdAt");
        query.setLimit(1);
        return query;
    }
}
