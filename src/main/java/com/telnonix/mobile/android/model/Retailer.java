package com.telnonix.mobile.android.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * A retail chain that branches belong to.
 */
@ParseClassName("Retailer")
public class Retailer extends ParseObject {

	public String getName() {
		return getString("Name");
	}

	public String getThumbnail() {
		return getString("thumbnail");
	}
}
