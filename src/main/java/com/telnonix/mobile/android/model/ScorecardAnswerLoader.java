package com.telnonix.mobile.android.model;

/**
 * Loading state of the answers of one question card. ScorecardDetailFragment keeps a list of
 * these (answerLoader) that it creates empty and never fills.
 */
public class ScorecardAnswerLoader {
}
