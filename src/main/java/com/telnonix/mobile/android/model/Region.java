/*
 * Registers the Parse class "Region" as a typed ParseObject with no fields of its own.
 */
package com.telnonix.mobile.android.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Region")
public class Region extends ParseObject {

}
