/*
 * Parse record linking one Task to a boolean value and the user who created it. Each accessor
 * reads or writes one field by key.
 */
package com.telnonix.mobile.android.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("TaskValue")
public class TaskValue extends ParseObject {

    public TaskValue() {

    }

    public ParseUser getCreatedBy() {
        return getParseUser("createdBy");
    }

    public void setCreatedBy(ParseUser value) {
        put("createdBy", value);
    }

    public Task getTask() {
        // Cast from the stored pointer. The task's own fields are available only if the object was
        // fetched or included by the query.
        return (Task) get("task");
    }

    public void setTask(Task value) {
        put("task", value);
    }

    public Boolean getValue() {
        return getBoolean("value");
    }

    public void setValue(Boolean value) {
        put("value", value);
    }
}
