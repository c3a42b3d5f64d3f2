/*
 * Models a Parse task with a title and position, plus a selected flag that exists only in memory.
 * createQuery builds the task query and filters it to the current user's agency unless a local
 * functionality check for code 114 finds rows. The helpers run that query in the background, and
 * findInBackground reads a local pin instead when the device is offline. TaskFindCallback
 * collapses repeated result calls into one delivered list.
 */
package com.telnonix.mobile.android.model;

import android.content.Context;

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

@ParseClassName("Task")
public class Task extends ParseObject {

    /**
     * UI selection state held in this Java object only. It is never put into the Parse fields, so
     * saving does not store it and a fresh fetch starts it as false.
     */
    private boolean selected;

    public Task() {

    }

    public Agency getAgency() {
        return (Agency) get("agency");
    }

    public String getPosition() {
        return getString("position");
    }

    public String getTitle() {
        return getString("title");
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Tasks come in ascending position order. Inactive ones are dropped: whereNotEqualTo keeps
     * tasks whose active field is true or missing.
     */
    private static ParseQuery<Task> createQuery(Context context) {
        ParseQuery<Task> query = ParseQuery.getQuery(Task.class);
        query.addAscendingOrder("position");
        if (!filerCheck(context))
            query.whereEqualTo("agency", ParseUser.getCurrentUser().get("agency"));
        query.whereNotEqualTo("active", false);
        return query;
    }

    /**
     * Returns true when FunctionDB holds at least one functionality with code 114. An empty list
     * returns false, and the agency filter is applied.
     */
    private static boolean filerCheck(Context context) {
        boolean check = false;
        FunctionDB functionDB = new FunctionDB(context);
        List<Functionality> functionalities = functionDB.getAllFunctionsCode("114");
        if (functionalities.size() > 0) {
            check = true;
        }
        return check;
    }

    /**
     * When offline, the query reads the local pin named by pinName instead of the server.
     */
    public static void findInBackground(Context context, String pinName, final FindCallback<Task> callback) {
        ParseQuery<Task> query = createQuery(context);
        if (!AppStatus.getInstance(context).isOnline()) {
            query.fromPin(pinName);
        }
        // The query otherwise goes to the network. A pin that was never filled yields an empty or
        // null result here.
        query.findInBackground(new TaskFindCallback() {
            @Override
            protected void doneOnce(List<Task> tasks, ParseException e) {
                callback.done(tasks, e);
            }
        });
    }

    /**
     * Unlike findInBackground, this never switches to a pin. It also keeps the agency and active
     * filters, so a task outside them produces OBJECT_NOT_FOUND even when the id exists.
     */
    public static void getInBackground(final String objectId, final GetCallback<Task> callback, Context context) {
        ParseQuery<Task> query = createQuery(context);
        query.whereEqualTo("objectId", objectId);
        query.findInBackground(new TaskFindCallback() {
            @Override
            protected void doneOnce(List<Task> tasks, ParseException e) {
                if (tasks != null) {
                    if (tasks.size() < 1) {
                        callback.done(null, new ParseException(ParseException.OBJECT_NOT_FOUND, "No Task Option with id " + objectId + " was found."));
                    } else {
                        callback.done(tasks.get(0), e);
                    }
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    @Override
    public String toString() {
        // String conversion shows the title, which is null if the title field is unset.
        return getTitle();
    }

    /**
     * Delivers the first non-null list once. A null list with no error on the first, cached call is
     * ignored, and a null list with an error, or on any later call, passes the error on.
     */
    private static abstract class TaskFindCallback implements FindCallback<Task> {

        private boolean isCachedResult = true;
        private boolean calledCallback = false;

        @Override
        public void done(List<Task> tasks, ParseException e) {
            if (calledCallback) { // The callback has already been completed, so do nothing
                return;
            } else {
                if (tasks != null) {
                    calledCallback = true;
                    doneOnce(tasks, null);
                } else if (!isCachedResult || e != null) {
                    doneOnce(null, e);
                }
            }
            isCachedResult = false;
        }

        protected abstract void doneOnce(List<Task> tasks, ParseException e);
    }

}
