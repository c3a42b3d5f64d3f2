/*
 * Maps a Parse "Correspondence" record to accessors for a compliance value, a reason text and a
 * geo point, with string constants naming the compliance values.
 */
package com.telnonix.mobile.android.model;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

/**
 * Correspondence ParseObject
 */
@ParseClassName("Correspondence")
public class Correspondence extends ParseObject {
    public static String COMPLIANCE_YES = "YES" ;
    public static String COMPLIANCE_NO = "NO" ;
    public static String COMPLIANCE_OTHER = "OTHER";
    public static String COMPLIANCE_NONE = "NONE";

    public Correspondence(){
    }

    public String getCompliance(){
        // An absent compliance key reads as COMPLIANCE_NONE instead of null.
        return containsKey("compliance") ? getString("compliance") : COMPLIANCE_NONE;
    }

    public String getReason(){
        return getString("reason");
    }

    public ParseGeoPoint getGeoLocation() {
        return getParseGeoPoint("geoLocation");
    }

    public void setCompliance(String compliance) {
        put("compliance",compliance);
    }

    public void setReason(String reason) {
        put("reason",reason);
    }

    public void setGeoLocation(ParseGeoPoint parseGeoPoint) {
        put("geoLocation",parseGeoPoint);
    }


}
