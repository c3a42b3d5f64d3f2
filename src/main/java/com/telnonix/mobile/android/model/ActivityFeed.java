package com.telnonix.mobile.android.model;

/**
 * One row of the user's own activity: what was done and how long ago.
 */
public class ActivityFeed {

    private String text;
    private String time;

    public ActivityFeed() {
    }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
}
