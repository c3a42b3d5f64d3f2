/*
 * Maps the Parse class "PromotionType" by its capitalized "Name" field; the constant holds one
 * such name.
 */
package com.telnonix.mobile.android.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("PromotionType")
public class PromotionType extends ParseObject {
	
	public static String PROMOTION_TYPE_BRAG_ZONE = "Brag Zone";
	
	public String getName(){
		return getString("Name");
	}

}
