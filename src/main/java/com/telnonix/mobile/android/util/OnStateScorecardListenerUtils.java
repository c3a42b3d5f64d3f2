/*
 * Declares what a scorecard host must provide: the current category fragment, the sets of
 * fulfilled questions and answers, and the answer value being edited, plus handling for adding and
 * removing answers, red flags, photo submission, saving and back navigation.
 */
package com.telnonix.mobile.android.util;

import com.telnonix.mobile.android.model.CustomCardAnswer;
import com.telnonix.mobile.android.model.ScorecardAnswer;
import com.telnonix.mobile.android.model.ScorecardQuestion;
import com.telnonix.mobile.android.ui.ScorecardByCategoryFragment;

import java.util.HashMap;
import java.util.HashSet;

public interface OnStateScorecardListenerUtils {
    void setScorecardByCategoryFragment(ScorecardByCategoryFragment scorecardByCategoryFragment);

    void addAnswer();

    ScorecardByCategoryFragment getScorecardByCategoryFragment();

    /**
     * Raw HashSet and HashMap are returned, so callers must cast the elements themselves.
     */
    HashSet getFulFilledQuestions();

    HashMap getFulFilledAnswers();

    void removeAnswer(ScorecardAnswer answer, ScorecardQuestion scorecardQuestion);

    void updateAnswerInfo(CustomCardAnswer customCardAnswer);

    void updateAnswerValue(String value);

    /**
     * Records the red flag of the given question, with its flag code and comment.
     */
    void updateFlag(boolean flag,ScorecardQuestion scorecardQuestion,int flagCode,String comment);

    String getAnswerValue();

    void onSubmitPhoto(String path);

    void save();

    boolean goBack();
}
