/*
 * Plain in-memory holder that groups one scorecard category with a question, an answer and an
 * answer type so they can be passed around together. It does not extend ParseObject and has no
 * save logic of its own; each field starts null and each setter simply replaces the reference
 * without checks.
 */
package com.telnonix.mobile.android.model;

import com.telnonix.mobile.android.util.LogUtils;

public class ScorecardCategoryCustom {
    private static final String TAG = LogUtils.makeLogTag(ScorecardCategoryCustom.class);

    /**
     * The fields are independent: setting the answer does not fill in its question or answer type.
     */
    private ScorecardCategory mScorecardCategory;
    private ScorecardQuestion mScorecardQuestion;
    private ScorecardAnswer mScorecardAnswer;
    private ScorecardAnswerType mScorecardAnswerType;

    public ScorecardCategoryCustom() {
    }

    public ScorecardCategory getScorecardCategory() {
        return mScorecardCategory;
    }

    public void setScorecardCategory(ScorecardCategory scorecardCategory) {
        this.mScorecardCategory = scorecardCategory;
    }

    public ScorecardQuestion getScorecardQuestion() {
        return mScorecardQuestion;
    }

    public void setScorecardQuestion(ScorecardQuestion scorecardQuestion) {
        this.mScorecardQuestion = scorecardQuestion;
    }

    public ScorecardAnswer getScorecardAnswer() {
        return mScorecardAnswer;
    }

    public void setScorecardAnswer(ScorecardAnswer scorecardAnswer) {
        this.mScorecardAnswer = scorecardAnswer;
    }

    public ScorecardAnswerType getScorecardAnswerType() {
        return mScorecardAnswerType;
    }

    public void setScorecardAnswerType(ScorecardAnswerType scorecardAnswerType) {
        this.mScorecardAnswerType = scorecardAnswerType;
    }

}
