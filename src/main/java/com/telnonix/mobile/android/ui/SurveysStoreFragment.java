/*
 * Lists the surveys (scorecards) available to the current user for one branch, fetched from the
 * "getSurveysForBranch" Parse cloud function, and opens the category pager for a tapped survey.
 * onActivityCreated looks up the views, sets the empty-state texts and starts the first load;
 * onResume reloads whenever a view exists. A non-empty result replaces the list adapter. When the
 * device is online, that result is also re-pinned in the local datastore under a label built from
 * the user and branch ids.
 */
package com.telnonix.mobile.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.DeleteCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.adapter.ListStoreSurveysAdapter;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Scorecard;
import com.telnonix.mobile.android.ui.phone.ScorecardCategoryPagerActivity;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SurveysStoreFragment extends BaseFragment {

    private static final String TAG = LogUtils.makeLogTag(SurveysStoreFragment.class);

    public TextView mNoSurveyTitle;
    public TextView mNoSurveyMessage;
    public LinearLayout mProgressView;
    public LinearLayout mMainContent;
    /**
     * Branch whose surveys are loaded, set through setBranch before the fragment shows. When it is
     * null, the request carries no branchId.
     */
    public Branch mBranch;
    public StoreTabPageFragment.OnStoreTabClickListener mCallback;
    public Context mContext;

    public ListView mSurveyListView;
    public List<Scorecard> mSurveyList;
    public Scorecard scorecard;

    public void setCallback(StoreTabPageFragment.OnStoreTabClickListener mCallback) {
        this.mCallback = mCallback;
    }

    public void setScorecard(Scorecard scorecard) {
        this.scorecard = scorecard;
    }

    public Scorecard getScorecard() {
        return scorecard;
    }

    public void setBranch(Branch branch) {
        this.mBranch = branch;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_surveys_store, container,
                false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getTitleResourceId() {
        return R.string.title_tab_surveys;
    }

    @Override
    public void onResume() {
        super.onResume();

        // No reload happens while there is no view. When there is one, the progress indicator
        // stays shown until the callback changes visibility.
        if (isAdded() && getView() != null) {
            mProgressView.setVisibility(View.VISIBLE);

            loadSurveys();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Context kept for the callback and the click listener; the callback builds no adapter
        // while it is null.
        mContext = getContext();

        mSurveyListView = (ListView) getView().findViewById(R.id.survey_list);
        mProgressView = (LinearLayout) getView().findViewById(R.id.progress_status);
        mBlankSlateView = getView().findViewById(R.id.blank_slate_view);
        mMainContent = (LinearLayout) getView().findViewById(R.id.mainContent);
        mNoSurveyMessage = (TextView) getView().findViewById(R.id.message_name);
        mNoSurveyTitle = (TextView) getView().findViewById(R.id.title_name);

        // Both empty-state texts embed the tab title in lower case.
        mNoSurveyTitle.setText("No " + getString(R.string.title_tab_surveys).toLowerCase() + " for this store");
        mNoSurveyMessage.setText("When you have " + getString(R.string.title_tab_surveys).toLowerCase() + " for this store, you\'ll see them here");

        loadSurveys();

        mSurveyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Opening a survey needs a connection; an offline tap only shows an alert. The
                // pager receives the branch and scorecard object ids as extras, so mBranch must be
                // set by then.
                if (checkIfOnline(mContext)) {
                    Scorecard scorecard = mSurveyList.get(position);

                    Intent intent = new Intent(getActivity(), ScorecardCategoryPagerActivity.class);

                    intent.putExtra("branchId", mBranch.getObjectId());
                    intent.putExtra("scorecardId", scorecard.getObjectId());

                    startActivity(intent);
                } else {
                    showAlertDialog(getString(R.string.offline_message), mContext);
                }
            }
        });
    }

    /**
     * Sends the current user's id, plus the branch id when a branch is set, to the cloud function.
     * The pin label follows the same pattern: for user id U and branch id B it is
     * "SurveysStoreFragment" + U + B, so each user and branch pair gets its own cached set.
     */
    private void loadSurveys() {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", ParseUser.getCurrentUser().getObjectId());

        String pinName = "SurveysStoreFragment" + ParseUser.getCurrentUser().getObjectId();

        if (mBranch != null) {
            params.put("branchId", mBranch.getObjectId());
            pinName = pinName + mBranch.getObjectId();
        }

        final String finalPinName = pinName;

        ParseCloud.callFunctionInBackground("getSurveysForBranch", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object response, ParseException e) {
                // A null response shows the blank slate. A non-null response with an error is only
                // logged, and the views stay as they were.
                if (response == null) {
                    updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                } else {
                    if (e != null) {
                        LogUtils.LOGD(TAG, e.getLocalizedMessage());
                    } else {
                        LogUtils.LOGD(TAG, response.toString());

                        // The response is cast to a list of Scorecard, so the cloud function has
                        // to return Scorecard objects.
                        mSurveyList = (ArrayList<Scorecard>) response;

                        if (mSurveyList != null && mSurveyList.size() > 0) {
                            // The cache is refreshed only while online, but the results are shown
                            // either way.
                            if (AppStatus.getInstance(mContext).isOnline()) {
                                updateSurveyCache(finalPinName, mSurveyList);
                            }

                            if (mContext != null) {
                                // Arguments are in the order progress, blank slate, list; here
                                // only the list is shown.
                                updateViewVisibility(View.GONE, View.GONE, View.VISIBLE);
                                ListStoreSurveysAdapter mAdapter = new ListStoreSurveysAdapter(mContext, mSurveyList);

                                mAdapter.setBranch(mBranch);

                                mSurveyListView.setAdapter(mAdapter);
                            }
                        } else {
                            updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Removes everything previously pinned under pinName, then pins the new scorecards once the
     * unpin callback fires, whatever its outcome. The label then holds only the latest result.
     */
    private void updateSurveyCache(final String pinName, final List<Scorecard> scorecards) {
        ParseObject.unpinAllInBackground(pinName, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                ParseObject.pinAllInBackground(pinName, scorecards);
            }
        });
    }

    /**
     * Each argument is a View visibility constant, for progress, blank slate and main content in
     * that order. A view that has not been looked up yet is skipped.
     */
    protected void updateViewVisibility(int progressStatusViewVisibility, int blankSlateViewVisibility, int listViewVisibility) {
        if (mProgressView != null) {
            mProgressView.setVisibility(progressStatusViewVisibility);
        }

        if (mBlankSlateView != null) {
            mBlankSlateView.setVisibility(blankSlateViewVisibility);
        }

        if (mMainContent != null) {
            mMainContent.setVisibility(listViewVisibility);
        }
    }
}
