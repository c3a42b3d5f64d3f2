/*
 * Lists the branches of one scorecard for the logged-in Parse user and opens a branch's scorecard
 * categories when one is tapped. The scorecard id, name and logo come from the hosting activity's
 * intent extras in onActivityCreated, and a progress view shows until data arrives. On each
 * resume, the cloud function getBranchesForScorecardForUser fetches the first page of branches,
 * which initCards puts into a single ScorecardByBranchesCard that is built once and refreshed
 * after that. doFinalSearchQuery runs searchBranchesForScorecardForUser the same way and then
 * reports to the host through BranchListFragmentListener, which onAttach requires the activity to
 * implement.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.ui.card.ScorecardByBranchesCard;
import com.telnonix.mobile.android.ui.phone.ScorecardCategoryPagerActivity;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScorecardByBranchesFragment extends BaseFragment {

    /**
     * Both views are looked up in onActivityCreated and swapped by setActivityVisible, so they are
     * null before that point.
     */
    protected View mProgressStatus;
    protected ScrollView mScrollView;
    /**
     * The scorecard id, name and logo are copies of the intent extras and are handed to the card
     * on every initCards call.
     */
    private  String scorecardId;
    private String scorecardName;
    private String logo;
    Intent intent;
    // Anchor for this class for LogUtils
    private static final String TAG = LogUtils.makeLogTag(ScorecardByBranchesFragment.class);
    /**
     * Stays null until the first result arrives; after that the same card is updated in place so
     * the card view is refreshed rather than given a new card.
     */
    private ScorecardByBranchesCard card;
    /**
     * Set in onAttach; doFinalSearchQuery calls it after every search result, whether it failed or
     * not.
     */
    BranchListFragmentListener mCallBack;
    /**
     * Click listener for Branch object
     */
    private final ScorecardByBranchesCard.OnBranchClickListener branchClickListener =
            new ScorecardByBranchesCard.OnBranchClickListener() {
                @Override
                public void onClick(View v, Branch branch) {
                    Intent scorecardPagerIntend;
                    // The scorecard id is read again from the activity's intent at click time, not
                    // from the field.
                    String scorecardId = getActivity().getIntent().getExtras().getString("scorecardId");
                    // A null branch does nothing, so no pager screen is opened without a branch
                    // id.
                    if (branch != null) {
                        scorecardPagerIntend = new Intent(getActivity(), ScorecardCategoryPagerActivity.class);
                        scorecardPagerIntend.putExtra("branchId", branch.getObjectId());
                        scorecardPagerIntend.putExtra("scorecardId", scorecardId);
                        startActivity(scorecardPagerIntend);
                    }
                }
            };
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // Making sure implementing the interface
        try{
            // The host is cast here so that a host missing the interface fails at attach time, not
            // later inside a search callback.
            mCallBack = (BranchListFragmentListener) activity;
        } catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement BranchListFragmentListener");
        }
    }
    /**
     * The title resource id
     */
    @Override
    public int getTitleResourceId() {
        return  R.string.title_activity_scorecard_by_branches;
    }

    /**
     * interface for talking to the parent fragment
     */
    public interface BranchListFragmentListener{
        void onComplete();
    }

    /**
     * Fragment lifecycle events
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceGroup) {
        // Inflate the layout for this fragment
        return inflater.inflate(
                R.layout.fragment_scorecard_by_branches, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        intent = getActivity().getIntent();
        // Each extra is read through getExtras(), so the launching intent must carry a bundle.
        scorecardId = intent.getExtras().getString("scorecardId");
        scorecardName = intent.getExtras().getString("scorecardName");
        logo = intent.getExtras().getString("logo");
        mProgressStatus = getView().findViewById(R.id.progress_status);
        mScrollView = (ScrollView)getView().findViewById(R.id.card_scrollview);
        // Passing true shows the spinner and hides the scroll view until initCards or the error
        // path of queryBranches reverses it.
        setActivityVisible(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Results are rendered through getView(), so the query only starts while the fragment is
        // added and has a view.
        if(this.isAdded() && getView() != null) {
            refreshCard();
        }
    }

    /**
     * The name is inverted: true shows the progress view and hides the content, and false does the
     * opposite.
     */
    public void setActivityVisible(boolean visible) {
        if (visible) {
            mProgressStatus.setVisibility(View.VISIBLE);
            mScrollView.setVisibility(View.GONE);
        } else {
            mProgressStatus.setVisibility(View.GONE);
            mScrollView.setVisibility(View.VISIBLE);
        }
    }

    public void doFinalSearchQuery(String searchText){
        java.util.Map<String, Object> params = new java.util.HashMap<String, Object>();
        // This assumes a logged-in ParseUser, since its object id is read directly.
        params.put("userId", ParseUser.getCurrentUser().getObjectId());
        params.put("scorecardId", scorecardId);
        params.put("searchString", searchText);
        params.put("isBlackOps", isBlackOpsUser());

        ParseCloud.callFunctionInBackground("searchBranchesForScorecardForUser", params, new FunctionCallback<Object>() {
            public void done(Object response, ParseException e) {
                if (e != null) {
                    // The callback can arrive after the fragment has left its activity, so the
                    // dialog is only shown while an activity is present.
                    if (getActivity() != null) showAlertDialog(getString(R.string.error_stores_for_survey_message), getActivity());
                } else {
                    // Search responses carry their list under "results", while the paged query
                    // reads "branches".
                    ArrayList<Branch> newBranches = (ArrayList<Branch>) ((HashMap<String, Object>)response).get("results");
                    initCards(newBranches, scorecardId, scorecardName, logo);
                }
                mCallBack.onComplete();
            }
        });
    }

    private void queryBranches(){
        String oldPage = "scorecardByBranches" + ParseUser.getCurrentUser().getObjectId() + scorecardId;
        java.util.Map<String, Object> params = new java.util.HashMap<String, Object>();
        params.put("userId", ParseUser.getCurrentUser().getObjectId());
        params.put("scorecardId", scorecardId);

        params.put("isBlackOps", isBlackOpsUser());
        // skip 0 and limit 20 request only the first page, so at most 20 branches are asked for.
        params.put("skip", 0);
        params.put("limit", 20);

        ParseCloud.callFunctionInBackground("getBranchesForScorecardForUser", params, new FunctionCallback<Object>() {
            public void done(Object response, ParseException e) {
                if (e != null) {
                    if (getActivity() != null) showAlertDialog(getString(R.string.error_stores_for_survey_message), getActivity());
                    // On failure the spinner is hidden here, because initCards, which normally
                    // hides it, is not reached.
                    setActivityVisible(false);
                } else {
                    List<Branch> newBranches = (List<Branch>) ((HashMap<String, Object>)response).get("branches");
                    initCards(newBranches, scorecardId, scorecardName, logo);
                }
            }
        });
    }

    private void oldQuery(){
    }

    private void refreshCard(){
        queryBranches();
    }

    private void initCards(List<Branch> finalUserBranches, String scorecardId, String scorecardName, String logo){
        // On the first call the click listener is attached and the card is set on the view. Later
        // calls only replace the data and ask the view to redraw.
        if(card == null) {
            card = new ScorecardByBranchesCard(getActivity());
            card.setBranches(finalUserBranches);
            card.setScorecardId(scorecardId);
            card.setScorecardName(scorecardName);
            card.setThumbnailString(logo);
            card.setBranchClickListener(branchClickListener);
            // If the view is already gone when the result arrives, the card is built but not
            // attached to any view.
            if(getView() != null) {
                CardViewNative cardView = (CardViewNative) getView().findViewById(R.id.scorecard_by_branches_card);
                cardView.setCard(card);
            }
        }else{
            card.setBranches(finalUserBranches);
            card.setScorecardId(scorecardId);
            card.setScorecardName(scorecardName);
            card.setThumbnailString(logo);

            if(getView() != null) {
                CardViewNative cardView = (CardViewNative) getView().findViewById(R.id.scorecard_by_branches_card);
                cardView.refreshCard(card);
            }
        }
        // The spinner is hidden even if there was no view to attach the card to.
        setActivityVisible(false);
    }

    /**
     * Returns true only when the current user's userType string equals "BLACKOPS-USER". Both cloud
     * calls send this as isBlackOps.
     */
    public static Boolean isBlackOpsUser(){
        Boolean blackOpsUser = false;
        if(ParseUser.getCurrentUser().get("userType").toString().equals("BLACKOPS-USER")){
            blackOpsUser = true;
        }
        return blackOpsUser;
    }
}
