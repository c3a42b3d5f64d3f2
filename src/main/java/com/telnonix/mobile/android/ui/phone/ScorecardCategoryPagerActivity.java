package com.telnonix.mobile.android.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.telnonix.mobile.android.model.AnsweredScorecardQuestion;
import com.telnonix.mobile.android.model.Photo;
import com.telnonix.mobile.android.model.ScorecardAnswer;
import com.telnonix.mobile.android.model.ScorecardQuestion;
import com.telnonix.mobile.android.ui.ChildQuestionActivity;
import com.telnonix.mobile.android.ui.ScorecardByCategoryFragment;
import com.telnonix.mobile.android.ui.ScorecardCategoryPagerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Single-pane activity that hosts a ScorecardCategoryPagerFragment (the dashboard and one page per
 * category of a survey for one branch). The pending answer and the photos are handled as in
 * ChildQuestionActivity and go to that fragment, with the last known location.
 */
public class ScorecardCategoryPagerActivity extends ChildQuestionActivity {

    private ScorecardCategoryPagerFragment pagerFragment = new ScorecardCategoryPagerFragment();

    private ScorecardByCategoryFragment scorecardByCategoryFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pagerFragment.setLocation(getLastKnownLocation());
    }

    /**
     * Back from a category page goes to the dashboard; from the dashboard it leaves. The pager
     * fragment saves the answers when it stops.
     */
    @Override
    public void onBackPressed() {
        if (!goBack()) {
            onBackPressedWithoutSave();
        }
    }

    @Override
    protected Fragment onCreatePane() {
        return pagerFragment;
    }

    @Override
    public void setScorecardByCategoryFragment(ScorecardByCategoryFragment scorecardByCategoryFragment) {
        this.scorecardByCategoryFragment = scorecardByCategoryFragment;
    }

    @Override
    public HashSet getFulFilledQuestions() {
        return this.pagerFragment.getFulfilledQuestions();
    }

    @Override
    public HashMap getFulFilledAnswers() {
        return this.pagerFragment.getFulfilledAnswers();
    }

    @Override
    public boolean goBack() {
        return pagerFragment.goBack();
    }

    @Override
    public ScorecardByCategoryFragment getScorecardByCategoryFragment() {
        return scorecardByCategoryFragment;
    }

    @Override
    public void removeAnswer(ScorecardAnswer scorecardAnswer, ScorecardQuestion scorecardQuestion) {
        this.pagerFragment.removeAnswer(scorecardAnswer, scorecardQuestion);
    }

    @Override
    public void save() {
        pagerFragment.saveAnswers();
    }

    @Override
    public void updateFlag(boolean flag, ScorecardQuestion scorecardQuestion,
                           int flagCode, String comment) {
        pagerFragment.updateFlagForQuestion(flag, scorecardQuestion,
                flagCode, comment);
    }

    @Override
    protected void addAnswer(String answerId, AnsweredScorecardQuestion answeredScorecardQuestion) {
        pagerFragment.addAnswer(answerId, answeredScorecardQuestion);
    }

    @Override
    protected void setImagesForAnswers(ArrayList<HashMap<String, Photo>> imagesForAnswers) {
        pagerFragment.setImagesForAnswers(imagesForAnswers);
    }
}
