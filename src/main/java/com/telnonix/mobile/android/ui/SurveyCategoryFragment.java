/*
 * Shows a scorecard's categories as a card list under a parallax header and reports, for each
 * category, how many of its questions have an answer. The host activity must implement
 * OnAnswerUpdateListener. It supplies the branch answers used for the counts and receives the page
 * to open when a card is tapped. The scorecard, branch, categories and questions must be set
 * through the setters before the activity is created, because onActivityCreated builds the header
 * and adapter straight from them. The answers list is stored, but the counts read answers from the
 * listener.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.poliveira.parallaxrecyclerview.HeaderLayoutManagerFixed;
import com.poliveira.parallaxrecyclerview.ParallaxRecyclerAdapter;
import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Principle;
import com.telnonix.mobile.android.model.Scorecard;
import com.telnonix.mobile.android.model.ScorecardAnswer;
import com.telnonix.mobile.android.model.ScorecardBranchAnswer;
import com.telnonix.mobile.android.model.ScorecardBranchInstance;
import com.telnonix.mobile.android.model.ScorecardCategory;
import com.telnonix.mobile.android.model.ScorecardQuestion;
import com.telnonix.mobile.android.ui.phone.SignaturePadActivity;
import com.telnonix.mobile.android.ui.widget.SpringButton;

import java.util.ArrayList;
import java.util.List;

public class SurveyCategoryFragment extends BaseFragment {

    /**
     * Progress indicator that setActivityVisible swaps with mRecyclerView; both views are looked
     * up in onCreateView.
     */
    private View mProgressStatus;

    private Branch branch;

    private RecyclerView mRecyclerView;

    private List<ScorecardCategory> categories;

    private List<ScorecardQuestion> questions;

    private List<ScorecardAnswer> answers;

    private Scorecard scorecard;

    private ScorecardBranchInstance instance;

    /**
     * Host activity, cast in onAttach. getCompletedQuestions reads branch answers from it, and
     * card taps call its setPage.
     */
    OnAnswerUpdateListener mCallback;

    public List<ScorecardAnswer> getAnswers() {
        return answers;
    }

    public void setAnswers(List<ScorecardAnswer> answers) {
        this.answers = answers;
    }

    public List<ScorecardQuestion> getQuestions() {
        return questions;
    }

    public void setQuestions(List<ScorecardQuestion> questions) {
        this.questions = questions;
    }

    public ScorecardBranchInstance getInstance() {
        return instance;
    }

    public void setInstance(ScorecardBranchInstance instance) {
        this.instance = instance;
    }

    public Scorecard getScorecard() {
        return scorecard;
    }

    public void setScorecard(Scorecard scorecard) {
        this.scorecard = scorecard;
    }

    public Branch getBranch() {
        return branch;
    }

    public void setBranch(Branch branch) {
        this.branch = branch;
    }

    public List<ScorecardCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<ScorecardCategory> categories) {
        this.categories = categories;
    }

    @Override
    public int getTitleResourceId() {
        return R.string.title_activity_scorecard_by_category;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallback = (OnAnswerUpdateListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + OnAnswerUpdateListener.class.toString());
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        refreshContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_scorecard_by_category, container, false);

        mProgressStatus = v.findViewById(R.id.progress_status);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.category_recycler);

        return v;
    }

    /**
     * Passing true shows the progress indicator and hides the list; false does the opposite, so
     * exactly one of the two is visible.
     */
    private void setActivityVisible(boolean visible) {
        if (visible) {
            mProgressStatus.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mProgressStatus.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Builds the screen in a fixed order: show progress, set the title, attach the header-aware
     * layout manager, fill the header, then create the adapter, which hides the progress again.
     * The header is inflated against mRecyclerView without attaching it, because the adapter
     * places it as the parallax header.
     */
    private void refreshContent() {
        setActivityVisible(true);
        setTitle(getTitle());

        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        HeaderLayoutManagerFixed layoutManagerFixed = new HeaderLayoutManagerFixed(getActivity());
        mRecyclerView.setLayoutManager(layoutManagerFixed);

        View header = inflater.inflate(R.layout.scorecard_category_header, mRecyclerView, false);

        initHeader(header);

        // The layout manager is given the same header view that initAdapter later sets as the
        // parallax header.
        layoutManagerFixed.setHeaderIncrementFixer(header);

        initAdapter(header, inflater);

    }

    /**
     * Fills the header from the current fields: scorecard name, principle thumbnail, retailer and
     * branch text, and a prompt that counts the categories. It also wires the sign button to
     * signClickListener.
     */
    private void initHeader(View header) {

        ImageView mPrincipleImage = (ImageView) header.findViewById(R.id.principle_image);
        TextView scorecardName = (TextView) header.findViewById(R.id.principle_name);
        TextView mBranchName = (TextView) header.findViewById(R.id.branch_name);
        TextView mScorecardNameAndSection = (TextView) header.findViewById(R.id.scorecard_name);

        SpringButton signCompleteButton = (SpringButton) header.findViewById(R.id.sign_complete_button);

        signCompleteButton.setOnClickListener(signClickListener);

        scorecardName.setText(scorecard.getName());

        if ((scorecard.getPrinciple() != null)) {
            Principle mPrinciple = scorecard.getPrinciple();

            String thumbnail = mPrinciple.getThumbnail();

            // The image is loaded only for a non-null, non-empty thumbnail. Otherwise the
            // ImageView keeps whatever the layout gives it.
            if (thumbnail != null && thumbnail.length() > 0) {
                Picasso.with(getActivity())
                        .load(mPrinciple.getThumbnail())
                        .resizeDimen(R.dimen.image_profile_medium_size, R.dimen.image_profile_medium_size)
                        .centerInside()
                        .into(mPrincipleImage);
            }
        }

        // The branch line is written only when both the branch and its retailer exist. It reads as
        // the retailer name, " - ", then the branch name.
        if (branch != null && branch.getRetailer() != null) {
            String seperator = " - ";
            mBranchName.setText(branch.getRetailer().getName() + seperator + branch.getName());
        }

        // This text stays when the categories list is empty.
        String headerMessage = "There aren't any questions available";

        if (categories.size() > 0) {
            // One category gives "Please complete the following 1 Category". Three give
            // "...following 3 Categories".
            headerMessage = "Please complete the following " + categories.size() + (categories.size() > 1 ? " Categories" : " Category");
        }


        mScorecardNameAndSection.setText(headerMessage);
    }

    /**
     * Opens the signature pad with the scorecard URI as the intent data and the branch URI as the
     * "branch" extra. Does nothing when no branch is set.
     */
    View.OnClickListener signClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (branch == null) {
                return;
            }

            Uri scorecardUri = scorecard.getUri();
            Uri branchUri = branch.getUri();

            Intent intent = new Intent(getActivity(), SignaturePadActivity.class);

            intent.setData(scorecardUri);
            intent.putExtra("branch", branchUri.toString());

            startActivity(intent);
        }
    };

    /**
     * Creates the parallax adapter over categories. Each card shows the category name and an
     * answered/total count, and tapping a card asks the host to switch to that card's adapter
     * position.
     */
    private void initAdapter(View header, final LayoutInflater inflater) {
        //then create our adapter as usual
        ParallaxRecyclerAdapter<ScorecardCategory> adapter = new ParallaxRecyclerAdapter<ScorecardCategory>(categories) {
            @Override
            public void onBindViewHolderImpl(RecyclerView.ViewHolder viewHolder, ParallaxRecyclerAdapter<ScorecardCategory> parallaxRecyclerAdapter, int position) {
                ScorecardCategory category = parallaxRecyclerAdapter.getData().get(position);
                ((ViewHolder) viewHolder).categoryName.setText(category.getName());
                ((ViewHolder) viewHolder).totalQuestions.setVisibility(View.VISIBLE);

                // Counts are recomputed on every bind from the listener's current answers, so a
                // rebound card reflects answers added since its last bind.
                getCompletedQuestions(category, viewHolder);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup viewGroup, ParallaxRecyclerAdapter<ScorecardCategory> parallaxRecyclerAdapter, int position) {
                final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.card_item_survey_category, viewGroup, false));
                // The listener reads holder.getAdapterPosition() at click time instead of
                // capturing a position at creation, because the holder is reused for other rows.
                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCallback.setPage(holder.getAdapterPosition());
                    }
                });
                return holder;
            }

            @Override
            public int getItemCountImpl(ParallaxRecyclerAdapter<ScorecardCategory> parallaxRecyclerAdapter) {
                // The count comes from the field, not from the adapter's data, so the list passed
                // to the constructor and to setData must stay the same list as the field.
                return categories.size();
            }
        };
        adapter.setShouldClipView(true);
        adapter.setParallaxHeader(header, mRecyclerView);
        //now it is possible to set the adapter list again
        adapter.setData(categories);

        // Progress is hidden just before the adapter is attached; all data is already in memory,
        // and nothing here loads asynchronously.
        setActivityVisible(false);

        mRecyclerView.setAdapter(adapter);
    }


    private class ViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public TextView categoryName;
        public TextView totalQuestions;
        public ImageView feedbackImage;

        public ViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.category_card);
            categoryName = (TextView) itemView.findViewById(R.id.category_name);
            totalQuestions = (TextView) itemView.findViewById(R.id.totalQuestions);
            feedbackImage = (ImageView) itemView.findViewById(R.id.feedback_image);
        }
    }

    /**
     * Collects this category's questions by equals, then the distinct ones among them that have at
     * least one matching branch answer, and shows "answered / total". Example: a category with 3
     * questions and answers for two of them, one answered twice, gives "2 / 3" and the
     * no_feedback_sent image.
     */
    private void getCompletedQuestions(ScorecardCategory category, RecyclerView.ViewHolder viewHolder) {

        List<ScorecardBranchAnswer> branchAnswers = mCallback.getBranchAnswers();

        ArrayList<ScorecardQuestion> totalQuestions = new ArrayList<>();
        ArrayList<ScorecardQuestion> answeredQuestions = new ArrayList<>();

        for (ScorecardQuestion question : getQuestions()) {
            if (question.getScorecardCategory().equals(category)) {
                totalQuestions.add(question);
            }
        }

        // With no answers or no questions, the answered list stays empty. A category with no
        // questions therefore shows "0 / 0" and, since 0 >= 0, gets the feedback_sent image.
        if (branchAnswers != null
                && branchAnswers.size() > 0
                && totalQuestions.size() > 0) {

            for (ScorecardQuestion question : totalQuestions) {
                for (ScorecardBranchAnswer branchAnswer : branchAnswers) {
                    if (branchAnswer.getScorecardQuestion().equals(question)) {
                        // Keeps a question from being counted twice when several branch answers
                        // point at it.
                        if (!answeredQuestions.contains(question)) {
                            answeredQuestions.add(question);
                        }
                    }
                }
            }
        }

        String totalQuestionsString = answeredQuestions.size() + " / " + totalQuestions.size();
        ((ViewHolder) viewHolder).totalQuestions.setText(totalQuestionsString);
        ((ViewHolder) viewHolder).feedbackImage.setVisibility(View.VISIBLE);

        if (answeredQuestions.size() >= totalQuestions.size()) {
            ((ViewHolder) viewHolder).feedbackImage.setImageResource(R.drawable.feedback_sent);
        } else {
            ((ViewHolder) viewHolder).feedbackImage.setImageResource(R.drawable.no_feedback_sent);
        }
    }

    /**
     * Contract the host activity fulfils. Only getBranchAnswers and setPage are called in this
     * fragment.
     */
    public interface OnAnswerUpdateListener {
        public List<ScorecardBranchAnswer> getBranchAnswers();

        public void updateBranchAnswers(ScorecardBranchAnswer scorecardBranchAnswer);

        public void setPage(int pageNumber);
    }

}
