/*
 * Plain in-memory holder that pairs a scorecard question with its answer, branch answer, answer
 * type, raw value and attached photos. It also carries a dirty marker and a flag state with a
 * comment and a code. Nothing here is persisted; callers read and write every field through the
 * accessors.
 */
package com.telnonix.mobile.android.model;

import java.util.ArrayList;

public class AnsweredScorecardQuestion {

	private ScorecardAnswer scorecardAnswer;
	private ScorecardBranchAnswer scorecardBranchAnswer;
	private ArrayList<Photo> photos; 
	private ScorecardQuestion scorecardQuestion;
	private ScorecardAnswerType scorecardAnswerType;
	private String value;
	/**
	 * Boxed Boolean, so it stays null until set; unboxing it in a condition before then would
	 * throw.
	 */
	private Boolean isDirty;
	/**
	 * Primitive, so it defaults to false, just as flagCode defaults to 0 until its setter runs.
	 */
	private boolean isFlagged;
	private String mComment; // comment associated with flag
	private int flagCode; // selected flag code

	// ----------
	// Set/Get
	// ----------
	public ScorecardAnswer getScorecardAnswer() {
		return scorecardAnswer;
	}

	public void setScorecardAnswer(ScorecardAnswer scorecardAnswer) {
		this.scorecardAnswer = scorecardAnswer;
	}
	
	public ScorecardBranchAnswer getScorecardBranchAnswer() {
		return scorecardBranchAnswer;
	}

	public void setScorecardBranchAnswer(ScorecardBranchAnswer scorecardBranchAnswer) {
		this.scorecardBranchAnswer = scorecardBranchAnswer;
	}

	/**
	 * Null until setPhoto has been called at least once.
	 */
	public ArrayList<Photo> getPhotos() {
		return photos;
	}
	
	/**
	 * Appends rather than replaces: the list is created on first use and photos past three are
	 * silently dropped, so a fourth call leaves the size at 3.
	 */
	public void setPhoto(Photo photo) { 
		if (photos == null) photos = new ArrayList<Photo>();	
		if (photos.size() < 3) photos.add(photo);	
	}
	
	public ScorecardQuestion getScorecardQuestion() {
		return scorecardQuestion;
	}

	public void setScorecardQuestion(ScorecardQuestion scorecardQuestion) {
		this.scorecardQuestion = scorecardQuestion;
	}
	
	public ScorecardAnswerType getAnswerType() {
		return this.scorecardAnswerType;
	}
	
	public void setAnswerType(ScorecardAnswerType scorecardAnswerType) {
		this.scorecardAnswerType = scorecardAnswerType;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	// ----------
	// Set/Get
	// ----------
	public AnsweredScorecardQuestion() {}
	
	public Boolean getIsDirty() {
		return isDirty;
	}

	public void setIsDirty(Boolean isDirty) {
		this.isDirty = isDirty;
	}

	public boolean getIsFlagged() {
		return isFlagged;
	}

	public void setIsFlagged(boolean isFlagged) {
		this.isFlagged = isFlagged;
	}

	public void setComment(String comment) {
		mComment = comment;
	}

	public String getComment() {
		return mComment;
	}

	public void setFlagCode(int flagCode) {
		this.flagCode = flagCode;
	}

	public int getFlagCode() {
		return flagCode;
	}

	/**
	 * Leaves photos, branch answer, answer type, dirty and flag fields at their defaults.
	 */
	public AnsweredScorecardQuestion(ScorecardAnswer scorecardAnswer, ScorecardQuestion scorecardQuestion, String value) {
		
		this.scorecardAnswer = scorecardAnswer;
		this.scorecardQuestion = scorecardQuestion;
		this.value = value;
	}

	
}
