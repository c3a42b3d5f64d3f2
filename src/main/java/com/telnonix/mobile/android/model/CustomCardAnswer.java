/*
 * Plain in-memory holder pairing one scorecard question with a list of its answers and a single
 * chosen answer; nothing here is stored to Parse.
 */
package com.telnonix.mobile.android.model;

import java.util.ArrayList;

public class CustomCardAnswer{

    //Constructors
    public CustomCardAnswer(ScorecardQuestion scorecardQuestion, ArrayList<ScorecardAnswer> scorecardAnswerArrayList){
        this.scorecardQuestion = scorecardQuestion;
        // Keeps the caller's list itself, not a copy, so later changes to that list show through
        // the getter; scorecardAnswer stays null until its setter runs.
        this.scorecardAnswerArrayList = scorecardAnswerArrayList;
    }
    public CustomCardAnswer(){}

    //Instance Variables
    private ScorecardQuestion scorecardQuestion;
    private ArrayList<ScorecardAnswer> scorecardAnswerArrayList;
    private ScorecardAnswer scorecardAnswer;

    public ScorecardQuestion getScorecardQuestion(){
        return scorecardQuestion;
    }

    public void setScorecardQuestion(ScorecardQuestion question){
        this.scorecardQuestion = question;
    }

    public ArrayList<ScorecardAnswer> getScorecardAnswerArrayList(){
        return scorecardAnswerArrayList;
    }

    public void setScorecardAnswerArrayList(ArrayList<ScorecardAnswer> scorecardAnswerArrayList) {
        this.scorecardAnswerArrayList = scorecardAnswerArrayList;
    }

    public ScorecardAnswer getScorecardAnswer(){
        return scorecardAnswer;
    }

    public void setScorecardAnswer(ScorecardAnswer scorecardAnswer){
        this.scorecardAnswer = scorecardAnswer;
    }

}
