/*
 * A mutable holder of one activity entry for a store overview: a timestamp and three strings, set
 * together by the constructor.
 */
package com.telnonix.mobile.android.model;

import java.util.Date;

public class StoreOverViewActivityClass {

    /**
     * The empty-string initializers are overwritten by the constructor, so null arguments stay
     * null.
     */
    public String mObject = "", mTitle = "", mType = "";
    public Date mTimeStamp;

    public StoreOverViewActivityClass(Date timeStamp, String object, String title, String type) {
        mTimeStamp = timeStamp;
        mObject = object;
        mTitle = title;
        mType = type;
    }

}
