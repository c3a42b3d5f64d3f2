/*
 * Typed Parse record for one answer choice of a scorecard question: a symbol, prompt text,
 * position, value, answer type, a photo-required flag, and pointers to its scorecard and question.
 * Each accessor reads or writes one named key on the underlying object.
 */
package com.telnonix.mobile.android.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.telnonix.mobile.android.util.LogUtils;

@ParseClassName("ScorecardAnswer")
public class ScorecardAnswer extends ParseObject {
    private static final String TAG = LogUtils.makeLogTag(ScorecardAnswer.class);

    public ScorecardAnswer() {
    }

    public String getSymbol() {
        return getString("symbol");
    }

    public String getPrompt() {
        return getString("prompt");
    }

    /**
     * Parse's getInt yields 0 when the key is absent, so a missing position reads as 0 rather than
     * null.
     */
    public Integer getPosition() {
        return getInt("position");
    }

    public void setPosition(Integer position) {
        put("position", position);
    }

    public String getValue() {
        return getString("value");
    }

    public void setValue(String value) {
        put("value", value);
    }

    public Scorecard getScorecard() {
        return (Scorecard) get("scorecard");
    }

    public ScorecardQuestion getScorecardQuestion() {
        return (ScorecardQuestion) get("question");
    }

    public ScorecardAnswerType getAnswerType() {
        return (ScorecardAnswerType) get("type");
    }

    public Boolean getRequirePhoto() {
        return getBoolean("requiresPhoto");
    }
}
