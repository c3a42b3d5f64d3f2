/*
 * Holds a scorecard question, the answer given to it and the View that shows that answer, so the
 * three can be carried together as one object.
 */
package com.telnonix.mobile.android.model;

import android.view.View;

public class CardAnswer {

    private ScorecardAnswer scorecardAnswer;
    private ScorecardQuestion scorecardQuestion;
    private View scorecardAnswerView;

    public ScorecardAnswer getScorecardAnswer() {
        return scorecardAnswer;
    }

    public void setScorecardAnswer(ScorecardAnswer scorecardAnswer) {
        this.scorecardAnswer = scorecardAnswer;
    }

    public ScorecardQuestion getScorecardQuestion() {
        return scorecardQuestion;
    }

    public void setScorecardQuestion(ScorecardQuestion scorecardQuestion) {
        this.scorecardQuestion = scorecardQuestion;
    }

    public View getScorecardAnswerView() {
        return scorecardAnswerView;
    }

    public void setScorecardAnswerView(View scorecardAnswerView) {
        this.scorecardAnswerView = scorecardAnswerView;
    }

    public CardAnswer() {

    }

    /**
     * Stores the three references as given, null included; each field can also be set or replaced
     * later through its setter.
     */
    public CardAnswer(ScorecardAnswer scorecardAnswer, ScorecardQuestion scorecardQuestion, View scorecardAnswerView){

        this.scorecardAnswer = scorecardAnswer;
        this.scorecardQuestion = scorecardQuestion;
        this.scorecardAnswerView = scorecardAnswerView;

    }

}
