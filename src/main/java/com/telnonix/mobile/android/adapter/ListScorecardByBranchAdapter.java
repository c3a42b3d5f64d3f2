/*
 * Lists the branches for one scorecard, each row showing the branch and retailer names, the
 * retailer logo and, for the current user, questions answered and surveys completed. Online,
 * getView calls one cloud function for the answered and question counts and, after it succeeds, a
 * second for the completed-survey count. The results are gathered in an OfflineCompliance object
 * and pinned under a name built from the user, scorecard and branch ids. Offline, getView reads
 * the first object under that same pin name. setScorecardId must be called before rows are drawn,
 * because the id goes into the cloud parameters and the pin name. The tag on the survey-count view
 * records which branch a row shows, and callbacks change the row only while it still matches.
 */
package com.telnonix.mobile.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.DeleteCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Retailer;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListScorecardByBranchAdapter extends ArrayAdapter<Branch> {

    private static final String TAG = LogUtils.makeLogTag(ListScorecardByBranchAdapter.class);

    /**
     * The list given to the constructor, used only to find the last position so its divider can be
     * hidden.
     */
    private List<Branch> mObjects;
    /**
     * Null until setScorecardId is called; it is read on every cloud call and in every pin name.
     */
    private String scorecardId;

    public void setScorecardId(String scorecardId) {
        this.scorecardId = scorecardId;
    }

    public ListScorecardByBranchAdapter(Context context, List<Branch> objects) {

        super(context, 0, objects);

        mObjects = objects;
    }


    /**
     * Provides a view for an AdapterView (ListView, GridView, etc.)
     *
     * @param position    The position in the list of data that should be displayed in the
     *                    list item view.
     * @param convertView The recycled view to populate.
     * @param parent      The parent ViewGroup that is used for inflation.
     * @return The View for the position in the AdapterView.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position

        Branch branch = getItem(position);

        // Stays null when the branch has no retailer; the retailer name and thumbnail then fall
        // back to empty strings.
        Retailer mRetailer = null;

        if (branch.getRetailer() != null) {
            mRetailer = branch.getRetailer();
        }

        // Check if an existing view is being reused, otherwise inflate the view

        View view;

        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = li.inflate(
                    R.layout.list_item_scorecard, parent, false);
        } else {
            view = convertView;
        }

        TextView numberOfBranches = (TextView) view.findViewById(R.id.number_of_branches);
        // Marks which branch this row currently shows, so replies for an earlier branch are not
        // shown in it.
        numberOfBranches.setTag(branch);
        TextView numberOfQuestions = (TextView) view.findViewById(R.id.number_of_questions);
        ImageView feedbackImage = (ImageView) view.findViewById(R.id.feedback_image);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.question_loading_progress);

        TextView branchName = (TextView) view.findViewById(R.id.branch_name);
        TextView retailerName = (TextView) view.findViewById(R.id.retailer_name);
        ImageView mImageView = (ImageView) view.findViewById(R.id.retailer_image);

        // A null name is shown as empty text, so a recycled row never keeps the previous branch's
        // name.
        branchName.setText(branch.getName() != null ? branch.getName() : "");
        retailerName.setText(mRetailer != null ? (mRetailer.getName() != null ? mRetailer.getName() : "") : "");

        // Empty when there is no retailer or it has no thumbnail, which selects the clearing
        // branch below.
        String thumbnail = (mRetailer != null ? (mRetailer.getThumbnail() != null ? mRetailer.getThumbnail() : "") : "");

        // No image is loaded for an empty thumbnail, so the image view is cleared instead.
        if (thumbnail.length() > 0) {
            // Picasso loads asynchronously into the image view. It resizes to the medium profile
            // dimension on both sides, and centerInside keeps the image's aspect ratio within that
            // box.
            Picasso.with(getContext()).load(thumbnail)
                    .resizeDimen(R.dimen.image_profile_medium_size, R.dimen.image_profile_medium_size).centerInside().into(mImageView);
        } else {
            // Cancels any load still pending for this recycled image view, so an earlier branch's
            // logo cannot arrive later and replace the cleared image.
            Picasso.with(getContext()).cancelRequest(mImageView);
            mImageView.setImageDrawable(null);
        }

        final View bottomLine = view.findViewById(R.id.bottom_line);

        if (position == (mObjects.size() - 1)) {
            bottomLine.setVisibility(View.GONE);
        } else {
            bottomLine.setVisibility(View.VISIBLE);
        }

        // Chooses the data source per row: the local pin when offline, the two cloud functions
        // when online.
        if (!AppStatus.getInstance(getContext()).isOnline()) {
            getSurveyComplianceFromLocalDataStore(branch, feedbackImage, numberOfQuestions, numberOfBranches, progressBar);
        } else {
            getSurveyCompliance(branch, feedbackImage, numberOfQuestions, numberOfBranches, progressBar);
        }
        return view;
    }

    private void getSurveyComplianceFromLocalDataStore(final Branch branch, final ImageView feedbackImage, final TextView numberOfQuestions, final TextView numberOfBranches, final ProgressBar progressBar) {
        // The name is "branchData" followed by the user, scorecard and branch ids with no
        // separators. For example, ids u1, s1 and b1 give "branchDatau1s1b1". It must match the
        // name built in getSurveyComplete, or offline lookups find nothing.
        final String pinName = "branchData" + ParseUser.getCurrentUser().getObjectId() + scorecardId + branch.getObjectId();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("OfflineCompliance");
        query.fromPin(pinName);
        // With Parse, getFirst reports an error when the pin holds no object, so a branch never
        // cached lands in the error branch and shows "No questions available".
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(final ParseObject parseObject, ParseException e) {
                // Returns before touching any view, leaving the spinner for the callback of the
                // branch the row now shows.
                if (numberOfBranches.getTag() != branch) {
                    return;
                }
                if (e != null) {
                    numberOfQuestions.setText("No questions available");
                    feedbackImage.setImageResource(R.drawable.no_feedback_sent);
                    numberOfQuestions.setVisibility(View.VISIBLE);
                } else {
                    if (parseObject != null) {
                        int totalQuestionCount = 0;
                        int totalAnswered = 0;
                        int totalSurveysDone = 0;
                        // Missing fields count as 0. totalQuestionCount is stored only when the
                        // server sent a number, and its absence shows "No questions available".
                        if (parseObject.get("totalQuestionCount") != null){
                            totalQuestionCount = parseObject.getInt("totalQuestionCount");
                        }
                        if (parseObject.get("totalAnswered") != null){
                            totalAnswered = parseObject.getInt("totalAnswered");
                        }

                        if (totalQuestionCount > 0) {
                            String questionsAnsweredMessage = totalAnswered + " / " + totalQuestionCount + " questions done";
                            numberOfQuestions.setText(questionsAnsweredMessage);
                        } else {
                            numberOfQuestions.setText("No questions available");
                        }
                        numberOfQuestions.setVisibility(View.VISIBLE);
                        // The sent icon needs every question answered and at least one question.
                        // For example, 5 of 5 shows sent, while 0 of 0 and 4 of 5 do not.
                        if ((totalAnswered >= totalQuestionCount) && (totalQuestionCount > 0)) {
                            feedbackImage.setImageResource(R.drawable.feedback_sent);
                        } else {
                            feedbackImage.setImageResource(R.drawable.no_feedback_sent);
                        }

                        if (parseObject.get("totalSurveysDone") != null)
                            totalSurveysDone = parseObject.getInt("totalSurveysDone");
                        // Zero and counts above one take the plural: 0 gives "0 surveys", 1 gives
                        // "1 survey" and 2 gives "2 surveys".
                        numberOfBranches.setText(totalSurveysDone + (totalSurveysDone > 1 || totalSurveysDone == 0 ? " surveys" : " survey"));
                        numberOfBranches.setVisibility(View.VISIBLE);
                    }
                }
                // Runs on error and on success. A null object with no error leaves the counts
                // untouched but still hides the spinner.
                feedbackImage.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Asks the cloud function for this one branch's answered count and the scorecard's question
     * count, and updates the row if it is still current. It records both counts in a new
     * OfflineCompliance object and, on success, chains getSurveyComplete with the same parameters
     * to add the survey count and pin the object.
     */
    private void getSurveyCompliance(final Branch branch, final ImageView feedbackImage, final TextView numberOfQuestions, final TextView numberOfBranches, final ProgressBar progressBar) {
        final ParseObject offlineCompliance = new ParseObject("OfflineCompliance");
        ArrayList<String> userBranchIds = new ArrayList<>();
        userBranchIds.add(branch.getObjectId());
        final java.util.Map<String, Object> params = new HashMap<>();
        params.put("scorecardId", scorecardId);
        params.put("branches", userBranchIds);
        ParseCloud.callFunctionInBackground("getBranchSurveyComplianceNew", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object response, ParseException e) {
                // Computed once at the start of the callback. A stale row still has its counts
                // computed and cached; only the view updates are skipped.
                final boolean current = numberOfBranches.getTag() == branch;
                if (e != null) {
                    if (!current) {
                        return;
                    }
                    numberOfQuestions.setText("No questions available");
                    feedbackImage.setImageResource(R.drawable.no_feedback_sent);
                    numberOfQuestions.setVisibility(View.VISIBLE);
                } else {

                    // The response is cast to a map. A missing or string-valued branchStatusArray
                    // leaves the list null, which getTotalAnsweredForBranch turns into an answered
                    // count of 0.
                    List<HashMap> branchCounts = null;
                    int totalAnswered = 0;
                    int totalQuestionCount = 0;
                    if (((HashMap) response).get("branchStatusArray") == null)
                        branchCounts = null;
                    else if (((HashMap) response).get("branchStatusArray").getClass() == String.class)
                        branchCounts = null;
                    else
                        branchCounts = (List<HashMap>) ((HashMap) response).get("branchStatusArray");
                    // Parses the count string of the matching entry, for example an entry with id
                    // equal to this branch and count 3 gives 3.
                    totalAnswered = Integer.parseInt(getTotalAnsweredForBranch(branch.getObjectId(), branchCounts));
                    // A missing or string-valued total gives 0 and is not stored on the cached
                    // object; otherwise its text form is parsed, for example 10.
                    if (((HashMap) response).get("totalQuestionCount") == null)
                        totalQuestionCount = 0;
                    else if (((HashMap) response).get("totalQuestionCount").getClass() == String.class)
                        totalQuestionCount = 0;
                    else {
                        totalQuestionCount = Integer.parseInt(((HashMap) response).get("totalQuestionCount").toString());
                        offlineCompliance.put("totalQuestionCount", totalQuestionCount);
                    }
                    // Clamps answered to the total, so 12 answered of 10 is shown and cached as
                    // "10 / 10".
                    if (totalAnswered > totalQuestionCount) {
                        totalAnswered = totalQuestionCount;
                    }
                    offlineCompliance.put("totalAnswered", totalAnswered);

                    if (current) {
                        if (totalQuestionCount > 0) {
                            String questionsAnsweredMessage = totalAnswered + " / " + totalQuestionCount + " questions done";
                            numberOfQuestions.setText(questionsAnsweredMessage);
                        } else {
                            numberOfQuestions.setText("No questions available");
                        }
                        numberOfQuestions.setVisibility(View.VISIBLE);
                        if ((totalAnswered >= totalQuestionCount) && (totalQuestionCount > 0)) {
                            feedbackImage.setImageResource(R.drawable.feedback_sent);
                        } else {
                            feedbackImage.setImageResource(R.drawable.no_feedback_sent);
                        }
                    }

                    // Runs whether or not the row is still current, but only after the first call
                    // succeeded, so a failed first call pins nothing.
                    getSurveyComplete(params, branch, numberOfBranches, offlineCompliance);

                }
                // Applies after both error and success, but only to a row still showing this
                // branch.
                if (current) {
                    feedbackImage.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Fetches the completed-survey count with the same parameters, shows it if the row is current,
     * adds it to the object filled by getSurveyCompliance and then replaces the pinned cache
     * entry.
     */
    private void getSurveyComplete(Map<String, Object> params, final Branch branch, final TextView numberOfBranches, final ParseObject offlineCompliance) {
        ParseCloud.callFunctionInBackground("getBranchSurveyCompleteCount", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object response, ParseException e) {
                // On error nothing is pinned, and the cache keeps its earlier entry.
                if (e != null && numberOfBranches.getTag() == branch) {
                    numberOfBranches.setText("No surveys available");
                    numberOfBranches.setVisibility(View.VISIBLE);
                }
                if (e == null) {

                    // A missing or string-valued array becomes an empty list, which gives a count
                    // of 0 and "0 surveys".
                    List<HashMap> branchesCompleteArray = null;
                    if (((HashMap) response).get("branchCompleteArray") == null)
                        branchesCompleteArray = new ArrayList<>();
                    else if (((HashMap) response).get("branchCompleteArray").getClass() == String.class)
                        branchesCompleteArray = new ArrayList<>();
                    else
                        branchesCompleteArray = (List<HashMap>) ((HashMap) response).get("branchCompleteArray");

                    int totalSurveysDone = Integer.parseInt(getTotalSurveysDone(branch.getObjectId(), branchesCompleteArray));
                    // Checked afresh here because the row may have been recycled between the two
                    // cloud calls.
                    final boolean current = numberOfBranches.getTag() == branch;
                    if (branchesCompleteArray != null) {
                        if (current) {
                            numberOfBranches.setText(totalSurveysDone + (totalSurveysDone > 1 || totalSurveysDone == 0 ? " surveys" : " survey"));
                        }
                        offlineCompliance.put("totalSurveysDone", totalSurveysDone);
                    } else if (current) {
                        numberOfBranches.setText("No surveys available");
                    }
                    if (current) {
                        numberOfBranches.setVisibility(View.VISIBLE);
                    }

                    // With no logged-in user the name stays empty, so the object is pinned under
                    // an empty name instead of the one the offline path reads.
                    String pinName = "";
                    if (ParseUser.getCurrentUser() != null) {
                        pinName = "branchData" + ParseUser.getCurrentUser().getObjectId() + scorecardId + branch.getObjectId();
                    }

                    // The cache is replaced even for a row that has scrolled to another branch.
                    updateBranchCache(pinName, offlineCompliance);

                }
            }
        });
    }

    /**
     * Removes everything pinned under the name and pins the new object only after that removal
     * finishes, so getFirst offline finds the latest entry. The pin runs even if the unpin reports
     * an error.
     */
    private void updateBranchCache(final String pinName, final ParseObject offlineCompliance) {
        ParseObject.unpinAllInBackground(pinName, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                offlineCompliance.pinInBackground(pinName);
            }
        });

    }

    /**
     * Scans the array for entries whose id equals the branch id; if several match, the last one
     * wins. It returns "0" for a null list or no match, and expects every entry to carry id and
     * count keys, because both are read with toString.
     */
    private String getTotalAnsweredForBranch(String branchId, List<HashMap> branchCountsArray) {
        String returnString = "0";
        if (branchCountsArray != null) {
            for (int i = 0; i < branchCountsArray.size(); i++) {
                String id = branchCountsArray.get(i).get("id").toString();
                if (id.equals(branchId)) {
                    returnString = branchCountsArray.get(i).get("count").toString();
                }
            }
        }
        return returnString;
    }

    /**
     * Same search as getTotalAnsweredForBranch, over the completed-survey array: the last matching
     * count wins and "0" is returned when none match.
     */
    private String getTotalSurveysDone(String branchId, List<HashMap> branchesCompleteArray) {
        String returnString = "0";
        if (branchesCompleteArray != null) {
            for (int i = 0; i < branchesCompleteArray.size(); i++) {
                String id = branchesCompleteArray.get(i).get("id").toString();
                if (id.equals(branchId)) {
                    returnString = branchesCompleteArray.get(i).get("count").toString();
                }
            }
        }
        return returnString;
    }

}
