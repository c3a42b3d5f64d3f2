/*
 * Holds a scorecard, a category, a question and a question list through accessors for a card built
 * from scorecard_detail_card_inner_content by default. On binding, it finds the question name, the
 * radio answer group and the answer text view in the card's inner view. The values are set through
 * setters before setupInnerViewElements runs.
 */
package com.telnonix.mobile.android.ui.card;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Scorecard;
import com.telnonix.mobile.android.model.ScorecardCategory;
import com.telnonix.mobile.android.model.ScorecardQuestion;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.List;

public class ScorecardDetailCard extends BaseCard {
    public Scorecard scorecard;
    public ScorecardCategory scorecardCategory;
    public ScorecardQuestion scorecardQuestion;
    protected TextView mScorecardQuestionName;
    protected RadioGroup mScorecardAnswerRadio;
    protected EditText mScorecardAnswerText;
    private List<ScorecardQuestion> scorecardQuestions;
    /**
     * Log tag built from the class name by LogUtils.
     */
    private static final String TAG = LogUtils.makeLogTag(ScorecardDetailCard.class);
    private List<Branch> mObjects;
    private ProgressDialog mProgressDialog;
    private int numberOfQuestions;
    private int numberOfSections;
    private int sectionNumber;

    private View.OnClickListener mOnClickYesListener;

    public void setOnClickYesListener(View.OnClickListener mOnClickYesListener) {
        this.mOnClickYesListener = mOnClickYesListener;
    }

    public Scorecard getScorecard() {
        return scorecard;
    }

    public void setScorecard(Scorecard scorecard) {
        this.scorecard = scorecard;
    }

    public ScorecardCategory getScorecardCategory() {
        return scorecardCategory;
    }

    public void setScorecardCategory(ScorecardCategory scorecardCategory) {
        this.scorecardCategory = scorecardCategory;
    }

    public ScorecardQuestion getScorecardQuestion() {
        return scorecardQuestion;
    }

    public void setScorecardQuestion(ScorecardQuestion scorecardQuestion) {
        this.scorecardQuestion = scorecardQuestion;
    }

    public List<ScorecardQuestion> getQuestions() {
        return scorecardQuestions;
    }

    public void setQuestions(List<ScorecardQuestion> scorecardQuestions) {
        this.scorecardQuestions = scorecardQuestions;
    }

    public ScorecardDetailCard(Context context) {
        this(context, R.layout.scorecard_detail_card_inner_content);
    }

    public ScorecardDetailCard(Context context, int innerLayout) {
        super(context, innerLayout);
        init();
    }

    /**
     * Hook called from the constructor; it does nothing here.
     */
    private void init() {

    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        // The views are found in the inner view rather than in parent, so they come from this
        // card's own layout.
        mScorecardQuestionName = (TextView) view.findViewById(R.id.scorecard_question_name);
        mScorecardAnswerRadio = (RadioGroup) view.findViewById(R.id.scorecard_answer_radio);
        mScorecardAnswerText = (EditText) view.findViewById(R.id.scorecard_answer_text);

        mScorecardQuestionName.setText("Coco Pops");
    }
}
