/*
 * Parse-backed Agency record that exposes its Name field as a string.
 */
package com.telnonix.mobile.android.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Agency")
public class Agency extends ParseObject {
	
	public String getName(){
		return this.getString("Name");
	}
	
}
