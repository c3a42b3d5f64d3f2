package com.telnonix.mobile.android.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * A retail chain (read through Branch, Promotion, CallToAction and iSpy "retailer" pointers).
 */
@ParseClassName("Retailer")
public class Retailer extends ParseObject {

    public Retailer() {
    }

    public String getName() {
        return getString("Name");
    }

    public String getThumbnail() {
        return getString("thumbnail");
    }
}
