/*
 * Models a staff member as a Parse object, with typed accessors for name, contact details, role,
 * branch and creator. Deletion is a soft-delete flag rather than removal. createStaffQuery lists a
 * branch's staff that are not flagged deleted, newest first. findInBackground runs such a query
 * through StaffFindCallback, which collapses cache-then-network calls into one delivered list.
 */
package com.telnonix.mobile.android.model;

import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

@ParseClassName("Staff")
public class Staff extends ParseObject {

    public Staff() {

    }

    public String getFirstName() {
        return getString("firstName");
    }

    public String getLastName() {
        return getString("lastName");
    }

    public String getContactNumber() {
        return getString("contactNumber");
    }

    public String getEmail() {
        return getString("email");
    }

    public String getRole() {
        return getString("role");
    }

    /**
     * Only sets isDeleted to true in memory. The row stays in place and disappears from
     * createStaffQuery results after a save.
     */
    public void setDeleted() {
        put("isDeleted", true);
    }

    public void setFirstName(String value) {
        put("firstName", value);
    }

    public void setLastName(String value) {
        put("lastName", value);
    }

    public void setContactNumber(String value) {
        put("contactNumber", value);
    }

    public void setEmail(String value) {
        put("email", value);
    }

    public void setRole(String value) {
        put("role", value);
    }

    public void setBranch(Branch branch) {
        put("branch", branch);
    }

    /**
     * Writes the createdBy key, the same key the other models here read with getParseUser.
     */
    public void setCreateBy(ParseUser parseUser) {
        put("createdBy", parseUser);
    }

    public static ParseQuery<Staff> createStaffQuery(Branch branch) {
        ParseQuery<Staff> query = ParseQuery.getQuery(Staff.class);
        query.whereEqualTo("branch", branch);
        // whereNotEqualTo keeps rows whose isDeleted is false or missing, so staff who were never
        // flagged still appear.
        query.whereNotEqualTo("isDeleted",true);
        // No limit is set, so the Parse default row limit applies.
        query.orderByDescending("createdAt");
        return query;
    }

    public static void findInBackground(final FindCallback<Staff> callback, ParseQuery<Staff> query) {
        // Results are passed on unsorted, in the server order the query asked for.
        query.findInBackground(new StaffFindCallback() {
            @Override
            protected void doneOnce(List<Staff> staff, ParseException e) {
                callback.done(staff, e);
            }
        });
    }

    /**
     * Same delivery rule as the scorecard question wrapper, without logging. The first list wins,
     * and a null list on the first call is dropped when it is a CACHE_MISS or has no error.
     */
    private static abstract class StaffFindCallback implements FindCallback<Staff> {

        private boolean isCachedResult = true;
        private boolean calledCallback = false;

        @Override
        public void done(List<Staff> staff, ParseException e) {
            if (calledCallback) { // The callback has already been completed, so do nothing
                return;
            } else {
                if (staff != null) {
                    calledCallback = true;
                    doneOnce(staff, null);
                } else if (!isCachedResult || (e != null && e.getCode() != ParseException.CACHE_MISS)) {
                    doneOnce(null, e);
                }
            }
            // Cleared on every call, so only the very first call is treated as the cached result.
            isCachedResult = false;
        }

        protected abstract void doneOnce(List<Staff> staff, ParseException e);
    }
}
