/*
 * Parse-backed ActivationType record whose name getter returns "n/a" instead of letting any
 * exception from the field read escape.
 */
package com.telnonix.mobile.android.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("ActivationType")
public class ActivationType extends ParseObject {

	public String getName() {
		try {
			return this.getString("Name");

		} catch (Exception e) {
			return "n/a";
		}
	}
}
