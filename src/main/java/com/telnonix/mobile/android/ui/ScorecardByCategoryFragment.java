/*
 * Shows the categories of one scorecard for one branch as a RecyclerView under a parallax header
 * that holds the principle image, branch name, a score line and a sign button. The host supplies
 * all data through setters before the view is built. scorecardHash holds a "scorecard" list of
 * maps, each with a "category" and a "questions" list. fulfilledAnswers and fulfilledQuestions
 * record what has been answered. renderCategory rebuilds the adapter and header when the activity
 * is created and on each resume. Binding a row runs countAnswers, which writes "answered / total"
 * and shows a tick or cross icon. The getSurveyCompletionInfo cloud call fills the score line, and
 * isSigned with surveyIsComplete decides whether the sign button or the category prompt is shown.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.poliveira.parallaxrecyclerview.HeaderLayoutManagerFixed;
import com.poliveira.parallaxrecyclerview.ParallaxRecyclerAdapter;
import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.AnsweredScorecardQuestion;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Principle;
import com.telnonix.mobile.android.model.Scorecard;
import com.telnonix.mobile.android.model.ScorecardAnswer;
import com.telnonix.mobile.android.model.ScorecardBranchInstance;
import com.telnonix.mobile.android.model.ScorecardCategory;
import com.telnonix.mobile.android.model.ScorecardQuestion;
import com.telnonix.mobile.android.ui.phone.SignaturePadActivity;
import com.telnonix.mobile.android.ui.widget.SpringButton;
import com.telnonix.mobile.android.util.LogUtils;
import com.telnonix.mobile.android.util.OnStateScorecardListenerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * A Fragment listing the categories of a {@link Scorecard} for a {@link Branch}.
 *
 */
public class ScorecardByCategoryFragment extends BaseFragment {

    // Anchor for this class for LogUtils
    private static final String TAG = LogUtils.makeLogTag(ScorecardByCategoryFragment.class);

    private View mProgressStatus;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    protected TextView mPrincipleName;
    protected ImageView mPrincipleImage;
    protected TextView mBranchName;
    protected ProgressBar mProgressBar;
    protected TextView mScorecardNameAndSection;
    protected TextView mScorecardScoreText;
    protected SpringButton signCompleteButton;
    private Principle mPrinciple;
    private Branch mBranch;
    private Scorecard mScorecard;
    private ScorecardBranchInstance mScorecardBranchInstance;
    /**
     * branchTotalQuestions comes only from its setter. branchQuestionsDone is reset in
     * renderCategory and increased by countAnswers each time a row is bound.
     */
    private int branchTotalQuestions = 0;
    private int branchQuestionsDone = 0;
    /**
     * Holds the size of the category list from the last render, and keeps its old value when the
     * hash or list is null.
     */
    private int numberOfSections;
    /**
     * Nothing in this class assigns position; it is only exposed through getPosition.
     */
    public int position;
    private ViewPager pager;
    private Context context;
    private HashMap scorecardHash;
    /**
     * Keyed by answer object id; each value carries the question it answers, which countAnswers
     * checks against the row's question.
     */
    private HashMap<String, AnsweredScorecardQuestion> fulfilledAnswers;
    /**
     * Holds the object ids of questions counted as answered. An answer only counts if its question
     * id is in this set.
     */
    private HashSet<String> fulfilledQuestions;
    OnStateScorecardListenerUtils mCallback;
    /**
     * Both flags are read only by displaySignature, where a signed survey takes precedence over a
     * complete one.
     */
    private boolean isSigned;
    private boolean surveyIsComplete;

    public void setSurveyIsComplete(boolean surveyIsComplete) {
        this.surveyIsComplete = surveyIsComplete;

    }

    public void setSigned(boolean signed) {
        // onResume recomputes this flag from the branch instance's signature whenever an instance
        // is set.
        isSigned = signed;
    }

    public Scorecard getScorecard() {
        return mScorecard;
    }

    public void setScorecard(Scorecard mScorecard) {
        this.mScorecard = mScorecard;
    }

    public Branch getBranch() {
        return mBranch;
    }

    public void setBranch(Branch mBranch) {
        this.mBranch = mBranch;
    }

    public Principle getPrinciple() {
        return mPrinciple;
    }

    public void setPrinciple(Principle mPrinciple) {
        this.mPrinciple = mPrinciple;
    }

    public void setTotalQuestions(int totalQuestions){
        this.branchTotalQuestions = totalQuestions;
    }

    public void setPager (ViewPager pager){
        this.pager = pager;
    }

    public int getPosition() {
        return position;
    }

    public void setScorecardHash(HashMap scorecardHash){
        // The list order of this map's "scorecard" entry sets both the row order and the pager
        // page each row opens.
        this.scorecardHash = scorecardHash;
    }

    public void setCallback(OnStateScorecardListenerUtils callback) {
        this.mCallback = callback;
    }

    public void setFulfilledAnswers(HashMap<String, AnsweredScorecardQuestion> fullfilledAnswers) {
        // This map must be set before any row is bound, since countAnswers looks up every answer
        // in it.
        this.fulfilledAnswers= fullfilledAnswers;
    }

    public void setFulfilledQuestions(HashSet<String> fulfilledQuestions) {
        this.fulfilledQuestions = fulfilledQuestions;
    }

    /**
     * @return the mScorecardBranchInstance
     */
    public ScorecardBranchInstance getScorecardBranchInstance() {
        return mScorecardBranchInstance;
    }


    /**
     * @param scorecardBranchInstance the mScorecardBranchInstance to set
     */
    public void setScorecardBranchInstance(ScorecardBranchInstance scorecardBranchInstance) {
        this.mScorecardBranchInstance = scorecardBranchInstance;
    }

    /**
     * Fragment lifecycle events
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceGroup) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_scorecard_by_category,
                container,
                false);
        // These views are taken from the inflated layout here because setActivityVisible and
        // renderCategory use them later.
        mProgressStatus = v.findViewById(R.id.progress_status);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.category_recycler);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        // A LinearLayoutManager is set here, but refreshCard calls renderCategory, which replaces
        // it with a HeaderLayoutManagerFixed.
        mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(mLayoutManager);
        refreshCard();
    }


    /**
     * On Resume lifecycle event
     */
    @Override
    public void onResume() {
        super.onResume();
        // Back from the signature pad, which signs this same instance (one object per id).
        if (mScorecardBranchInstance != null) {
            isSigned = mScorecardBranchInstance.getSignature() != null;
        }
        if(this.isAdded() && getView() != null) {
            refreshCard();
        }
    }


    /**
     * The title resource id
     */
    @Override
    public int getTitleResourceId()
    {
        return  R.string.title_activity_scorecard_by_category;
    }

    public void setChangedData(){
        // Rebinding all rows reruns countAnswers against the current answer maps. This needs an
        // adapter, so renderCategory must have run first.
        if (mRecyclerView != null) {
            mRecyclerView.getAdapter().notifyDataSetChanged() ;
        }

    }

    /**
     * The list and header are always rebuilt, but the score is only fetched once a branch instance
     * is known.
     */
    public void refreshCard() {
        renderCategory() ;
        if (mScorecardBranchInstance != null) {
            updateScore(mScorecardBranchInstance);
        }
    }

    /**
     * true shows the progress view and hides the list; false does the opposite.
     */
    public void setActivityVisible(boolean visible) {
        if (visible) {
            mProgressStatus.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mProgressStatus.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    public void updateScore(ScorecardBranchInstance scorecardBranchInstance) {
        Map<String, Object> params = new java.util.HashMap<String, Object>();
        params.put("scorecardBranchInstanceId", scorecardBranchInstance.getObjectId());
        ParseCloud.callFunctionInBackground("getSurveyCompletionInfo", params, new FunctionCallback<Object>() {
            public void done(Object response, com.parse.ParseException e) {
                if (e != null) {
                    LogUtils.LOGD(TAG, "Unable to get the score for the survey with error message: " + e.getLocalizedMessage());
                } else if (response != null && response.getClass().equals(HashMap.class)) {
                    HashMap hashMap = (HashMap) response;
                    LogUtils.LOGD(TAG, hashMap.toString());
                    if (hashMap.containsKey("completionPercentage") && hashMap.get("completionPercentage") != null) {

                        Integer completionPercentage = (Integer) hashMap.get("completionPercentage");
                        // A value of -1 means no score, so the score line stays hidden.
                        if (completionPercentage != null && completionPercentage != -1) {
                            Activity parent = getActivity();
                            // The callback may arrive after the fragment is detached. getResources
                            // and getString need it attached, so it is checked first.
                            if (parent != null && isAdded()) {
                                String percentageColor;
                                // At 90 or above the high feedback color is used, so 90 is shown
                                // in that color and 89 in the low one.
                                if (completionPercentage >= 90) {
                                    // The mask drops the alpha byte and the value is padded to six
                                    // hex digits, so an opaque green 0xFF00C853 becomes "#00c853".
                                    percentageColor = String.format("#%06x", ResourcesCompat.getColor(getResources(), R.color.feedback_high, null) & 0x00ffffff);
                                } else {
                                    percentageColor = String.format("#%06x", ResourcesCompat.getColor(getResources(), R.color.feedback_low, null) & 0x00ffffff);
                                }
                                mScorecardScoreText.setVisibility(View.VISIBLE);
                                // The color and a value such as "75%" fill the string's format
                                // arguments. The result is parsed as HTML so the color markup is
                                // rendered.
                                mScorecardScoreText.setText(Html.fromHtml(getString(R.string.survey_score_message, percentageColor, completionPercentage + "%")));
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * For the category at position, this counts the questions that have at least one recorded
     * answer whose stored question id matches the row's question and is in fulfilledQuestions.
     * containsQuestion counts each question at most once. For example, with three questions where
     * the first has two matching answers, the second one, and the third none, the result is "2 /
     * 3" with the cross icon.
     */
    public String countAnswers(int position, View feedbackYes, View feedbackNo) {
        ArrayList<HashMap> categories = (ArrayList<HashMap>) scorecardHash.get("scorecard");
        String res = "";
        int totalQuestions;
        int answerQuestions;
        // Row views are recycled, so both icons are cleared before one is chosen.
        feedbackYes.setVisibility(View.GONE);
        feedbackNo.setVisibility(View.GONE);
        // With no categories both icons stay hidden and an empty string is returned.
        if(categories != null && categories.size() > 0) {
            answerQuestions = 0;
            ArrayList<HashMap> questionsInfo = (ArrayList<HashMap>) categories.get(position).get("questions");
            totalQuestions = questionsInfo.size();
            for (int j = 0; j < questionsInfo.size(); j++) {
                boolean containsQuestion = false;
                HashMap question = questionsInfo.get(j);
                ScorecardQuestion scorecardQuestion = (ScorecardQuestion)question.get("question");
                ArrayList<ScorecardAnswer> answerInfo = (ArrayList<ScorecardAnswer>)question.get("answers");

                for (int k = 0; k < answerInfo.size(); k++){
                    ScorecardAnswer scorecardAnswer = answerInfo.get(k);
                    if (fulfilledAnswers.containsKey(scorecardAnswer.getObjectId())) {
                        AnsweredScorecardQuestion temp = fulfilledAnswers.get(scorecardAnswer.getObjectId());
                        if (scorecardQuestion.getObjectId().equals(temp.getScorecardQuestion().getObjectId())){
                            if (fulfilledQuestions.contains(temp.getScorecardQuestion().getObjectId())) {
                                if (!containsQuestion) {
                                    answerQuestions += 1;
                                    containsQuestion = true;
                                }
                            }
                        }
                    }
                }
            }
            // A category with zero questions gives 0 >= 0, so it shows "0 / 0" with the tick icon.
            if (answerQuestions >= totalQuestions){
                feedbackYes.setVisibility(View.VISIBLE);
            }else{
                feedbackNo.setVisibility(View.VISIBLE);
            }
            // The header state is refreshed on every row bind.
            displaySignature();
            res = answerQuestions + " / " + totalQuestions;
            branchQuestionsDone += answerQuestions;
        }
        return res;
    }

    /**
     * Caches the views of one card_item_select_category row so binding does not look them up
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        public CardView cardView;
        public TextView categoryName;
        public TextView totalQuestions;
        public ImageView feedbackYes;
        public ImageView feedbackNo;

        public ViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.category_card);
            categoryName = (TextView) itemView.findViewById(R.id.category_name);
            totalQuestions = (TextView) itemView.findViewById(R.id.totalQuestions);
            feedbackYes = (ImageView) itemView.findViewById(R.id.feedback_image_yes);
            feedbackNo = (ImageView) itemView.findViewById(R.id.feedback_image_no);

        }
    }

    public void renderCategory() {
        // The counter is reset here because each row bind adds to it again.
        branchQuestionsDone = 0;
        ArrayList<ScorecardCategory> categoryList = new ArrayList<>();
        if (scorecardHash != null){
            ArrayList<HashMap> categories = (ArrayList<HashMap>) scorecardHash.get("scorecard");
            if (categories != null){
                numberOfSections = categories.size();
                for (int i = 0; i < categories.size(); i++){
                    // Each category map must hold a ScorecardCategory under "category"; its index
                    // becomes both the row index and the pager index.
                    ScorecardCategory tempScorecardCategory = (ScorecardCategory) categories.get(i).get("category");
                    categoryList.add(tempScorecardCategory);
                }
            }
        }

        // context is set in onActivityCreated, so rendering must not run before that.
        final LayoutInflater inflater = LayoutInflater.from(context);
        ParallaxRecyclerAdapter<ScorecardCategory> adapter = new ParallaxRecyclerAdapter<ScorecardCategory>(categoryList) {
            @Override
            public void onBindViewHolderImpl(RecyclerView.ViewHolder viewHolder, ParallaxRecyclerAdapter<ScorecardCategory> parallaxRecyclerAdapter, int i) {
                ((ViewHolder) viewHolder).categoryName.setText(parallaxRecyclerAdapter.getData().get(i).getName());
                ((ViewHolder) viewHolder).totalQuestions.setVisibility(View.VISIBLE);
                ((ViewHolder) viewHolder).totalQuestions.setText(countAnswers(i, ((ViewHolder) viewHolder).feedbackYes, ((ViewHolder) viewHolder).feedbackNo));
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup viewGroup, ParallaxRecyclerAdapter<ScorecardCategory> parallaxRecyclerAdapter, int i) {
                final ScorecardByCategoryFragment.ViewHolder holder = new ScorecardByCategoryFragment.ViewHolder(inflater.inflate(R.layout.card_item_select_category, viewGroup, false));
                holder.cardView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // pager must be set through setPager before a row can be tapped.
                        pager.setCurrentItem(holder.getAdapterPosition());
                    }
                });
                return holder;
            }

            @Override
            public int getItemCountImpl(ParallaxRecyclerAdapter<ScorecardCategory> parallaxRecyclerAdapter) {
                return categoryList.size();
            }
        };
        // A fresh layout manager is created on each render and paired with the new header for the
        // parallax offset.
        HeaderLayoutManagerFixed layoutManagerFixed = new HeaderLayoutManagerFixed(context);
        mRecyclerView.setLayoutManager(layoutManagerFixed);
        View header = inflater.inflate(R.layout.scorecard_category_header, mRecyclerView, false);
        mPrincipleImage = (ImageView) header.findViewById(R.id.principle_image);
        mPrincipleName = (TextView) header.findViewById(R.id.principle_name);
        mBranchName = (TextView) header.findViewById(R.id.branch_name);
        mProgressBar = (ProgressBar) header.findViewById(R.id.progress_bar);
        mScorecardNameAndSection = (TextView) header.findViewById(R.id.scorecard_name) ;
        mScorecardScoreText = (TextView) header.findViewById(R.id.scorecard_score) ;
        signCompleteButton = (SpringButton) header.findViewById(R.id.sign_complete_button);
        // Both mScorecard and mBranch must be set. The scorecard Uri goes in as data and the
        // branch Uri as the "branch" string extra. onResume reads the signature back when the pad
        // returns.
        signCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri scorecardUri = mScorecard.getUri();
                Uri branchUri = mBranch.getUri();
                Intent intent = new Intent(getActivity(), SignaturePadActivity.class);
                intent.setData(scorecardUri);
                intent.putExtra("branch",branchUri.toString());
                startActivity(intent);

            }
        });
        // The header views were just recreated, so their sign or prompt state is applied again
        // here.
        displaySignature();
        if (mPrinciple != null) {
            // The principle name view shows the scorecard's name, and it is only filled when a
            // principle is set.
            mPrincipleName.setText(mScorecard.getName());
            if (mPrinciple.getThumbnail() != null){
                String thumbnail = mPrinciple.getThumbnail();
                // An empty thumbnail is skipped. Otherwise Picasso loads it at the medium profile
                // size, centered inside the view.
                if (thumbnail.length() > 0){
                    Picasso.with(context).load(mPrinciple.getThumbnail()).resizeDimen(R.dimen
                            .image_profile_medium_size,R.dimen.image_profile_medium_size).centerInside().into(mPrincipleImage);
                }
            }
        }
        if (mBranch != null){
            mBranchName.setText(mBranch.getRetailer().getName() + " - " + mBranch.getName() );
        }
        if (numberOfSections > 0) {

            // One section gives "1 Category" and three give "3 Categories". With zero sections the
            // header text is left unchanged.
            mScorecardNameAndSection.setText("Please complete the following " + (numberOfSections > 1 ? numberOfSections + " Categories" : numberOfSections + " Category"));
        }
        // The header is registered with the layout manager and adapter before the data is set. The
        // spinner is hidden, and the adapter is attached last.
        layoutManagerFixed.setHeaderIncrementFixer(header);
        adapter.setShouldClipView(true);
        adapter.setParallaxHeader(header, mRecyclerView);
        adapter.setData(categoryList);
        setActivityVisible(false);
        mRecyclerView.setAdapter(adapter);
    }

    public void displaySignature(){
        // The header views exist only after renderCategory, so earlier calls, such as during row
        // binding before a render, do nothing.
        if (this.signCompleteButton != null && this.mScorecardNameAndSection != null){
            // Signed hides the button and shows the prompt. Unsigned but complete shows the button
            // instead. Otherwise only the prompt is shown.
            if (this.isSigned) {
                this.signCompleteButton.setVisibility(View.GONE);
                this.mScorecardNameAndSection.setVisibility(View.VISIBLE);
            } else if (this.surveyIsComplete) {
                this.signCompleteButton.setVisibility(View.VISIBLE);
                this.mScorecardNameAndSection.setVisibility(View.GONE);
            } else {
                this.signCompleteButton.setVisibility(View.GONE);
                this.mScorecardNameAndSection.setVisibility(View.VISIBLE);
            }
        }

    }

}
