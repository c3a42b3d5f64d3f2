package com.telnonix.mobile.android.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * The kind of an answer (TEXTINPUT, TEXTAREA, PHOTO, RADIO, CHECKBOX, DECISION, NUMERIC).
 */
@ParseClassName("ScorecardAnswerType")
public class ScorecardAnswerType extends ParseObject {

	public String getValue() {
		return getString("value");
	}
}
