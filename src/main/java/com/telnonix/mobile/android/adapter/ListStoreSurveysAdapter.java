/*
 * Shows the surveys (scorecards) of one branch, each row with its answered and total question
 * counts, a feedback icon and the number of completed surveys. getView picks a source for each
 * row. When online it calls a cloud function for question compliance, chains a second call for the
 * completed-survey count, and then replaces a locally pinned OfflineCompliance record with the new
 * values. When offline it reads that pinned record back, under a pin name built the same way from
 * the user, scorecard and branch ids. The branch from setBranch is shared by every row. Each row's
 * views are tagged with their scorecard so that late callbacks skip screen updates.
 */
package com.telnonix.mobile.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Scorecard;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListStoreSurveysAdapter extends ArrayAdapter<Scorecard> {
    private static final String TAG = LogUtils.makeLogTag(ListScorecardByBranchAdapter.class);

    private List<Scorecard> mObjects;
    /**
     * Branch whose figures every row shows. Both fetch paths call getObjectId on it, so it must be
     * set before the list draws any rows.
     */
    private Branch mBranch;

    public void setBranch(Branch branch) {
        mBranch = branch;
    }

    public ListStoreSurveysAdapter(Context context, List<Scorecard> objects) {
        super(context, 0, objects);
        this.mObjects = objects;
    }

    /**
     * Every call starts a background fetch; the row's views are tagged with their item so a late
     * result for the item a recycled view showed before is dropped.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Scorecard scorecard = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (view == null) {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = li.inflate(R.layout.list_item_scorecard, parent, false);
        }
        // Lookup view for data population
        final TextView numberOfBranches = (TextView) view.findViewById(R.id.number_of_branches);
        final TextView numberOfQuestions = (TextView) view.findViewById(R.id.number_of_questions);
        final ImageView feedbackImage = (ImageView) view.findViewById(R.id.feedback_image);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.question_loading_progress);
        final LinearLayout retailerImageHolder = (LinearLayout) view.findViewById(R.id.retailer_image_holder);
        final TextView surveyName = (TextView) view.findViewById(R.id.branch_name);
        final TextView retailerName = (TextView) view.findViewById(R.id.retailer_name);

        // Populate the data into the template view using the data object
        surveyName.setText(scorecard.getName());
        // The callbacks compare these tags by identity. The compliance fetches check the
        // numberOfQuestions tag and the completed-count fetch checks the numberOfBranches tag, so
        // both must be set before a fetch starts.
        numberOfQuestions.setTag(scorecard);
        numberOfBranches.setTag(scorecard);
        // hide the retailer name and image on this list
        retailerName.setVisibility(View.GONE);
        retailerImageHolder.setVisibility(View.GONE);
        //Hide the bottomline
        view.findViewById(R.id.bottom_line).setVisibility(View.GONE);

        // set the feedback icons
        Boolean isOnline = AppStatus.getInstance(getContext()).isOnline();

        // Offline rows are filled only from the pinned record that an earlier online load stored.
        if (!isOnline) {

            getSurveyComplianceFromLocalDataStore(mBranch, scorecard, feedbackImage,
                    numberOfQuestions, numberOfBranches, progressBar);

        } else {

            getSurveyCompliance(mBranch, scorecard, feedbackImage,
                    numberOfQuestions, numberOfBranches, progressBar);

        }

        // Return the completed view to render on screen
        return view;
    }

    private void getSurveyComplianceFromLocalDataStore(final Branch branch, final Scorecard scorecard,
            final ImageView feedbackImage, final TextView numberOfQuestions, final TextView numberOfBranches,
            final ProgressBar progressBar) {

        // Same format as the pin name built after a successful online load, e.g. "branchData" +
        // user id + scorecard id + branch id. A different format here would find nothing and every
        // offline row would show "No questions available".
        String pinName = "branchData" + ParseUser.getCurrentUser().getObjectId() + scorecard.getObjectId() + branch.getObjectId();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("OfflineCompliance");
        query.fromPin(pinName);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject compliance, ParseException e) {

                if (numberOfQuestions.getTag() != scorecard) {
                    return;
                }

                // Any failure to read the pin ends here, so the row shows "No questions available"
                // with the no-feedback icon.
                if (e != null) {

                    numberOfQuestions.setText("No questions available");

                    feedbackImage.setImageResource(R.drawable.no_feedback_sent);

                    numberOfQuestions.setVisibility(View.VISIBLE);

                } else {

                    // Fields missing from the record count as 0. A null record changes no text,
                    // but the icon and spinner are still updated below.
                    if (compliance != null) {

                        int totalQuestionCount = 0;
                        int totalAnswered = 0;
                        int totalSurveysDone = 0;

                        if (compliance.get("totalQuestionCount") != null) {
                            totalQuestionCount = compliance.getInt("totalQuestionCount");
                        }

                        if (compliance.get("totalAnswered") != null) {
                            totalAnswered = compliance.getInt("totalAnswered");
                        }

                        // Example: 3 answered of 5 shows "3 / 5 questions done" with
                        // no_feedback_sent, and 5 of 5 gets feedback_sent. A count of 0 never gets
                        // feedback_sent.
                        if (totalQuestionCount > 0) {

                            String questionsAnsweredMessage = totalAnswered + " / " + totalQuestionCount + " questions done";

                            numberOfQuestions.setText(questionsAnsweredMessage);

                        } else {

                            numberOfQuestions.setText("No questions available");
                        }

                        numberOfQuestions.setVisibility(View.VISIBLE);

                        // Set the feedback question image.
                        if (totalAnswered >= totalQuestionCount && totalQuestionCount > 0) {
                            feedbackImage.setImageResource(R.drawable.feedback_sent);
                        } else {
                            feedbackImage.setImageResource(R.drawable.no_feedback_sent);
                        }

                        if (compliance.get("totalSurveysDone") != null) {
                            totalSurveysDone = compliance.getInt("totalSurveysDone");
                        }

                        // Example: 0 gives "0 surveys", 1 gives "1 survey" and 2 gives "2
                        // surveys".
                        numberOfBranches.setText(totalSurveysDone + (((totalSurveysDone <= 1) && (totalSurveysDone != 0)) ? " survey" : " surveys"));
                        numberOfBranches.setVisibility(View.VISIBLE);

                    }
                }

                // Reached on every outcome of the local read, so the spinner never stays up in
                // this path.
                feedbackImage.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

            }
        });
    }

    private void getSurveyCompliance(final Branch branch, final Scorecard scorecard, final ImageView feedbackImage,
            final TextView numberOfQuestions, final TextView numberOfBranches, final ProgressBar progressBar) {

        // Starts empty for each row. Both cloud results write into it, and it is pinned only after
        // the second call succeeds.
        final ParseObject compliance = new ParseObject("OfflineCompliance");

        // The branches parameter is a list holding just this branch. The same params map is reused
        // for the completed-count call.
        ArrayList<String> userBranchIds = new ArrayList<String>();
        userBranchIds.add(branch.getObjectId());

        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("scorecardId", scorecard.getObjectId());
        params.put("branches", userBranchIds);

        ParseCloud.callFunctionInBackground("getBranchSurveyComplianceNew", params, new FunctionCallback<Object>() {

            @Override
            public void done(Object object, ParseException e) {

                // Only the row still showing this survey is updated; the cache is stored either way.
                final boolean current = numberOfQuestions.getTag() == scorecard;

                // After an error the second call is not made, so the pinned record keeps its older
                // values.
                if (e != null) {
                    if (!current) {
                        return;
                    }

                    numberOfQuestions.setText("No questions available");

                    feedbackImage.setImageResource(R.drawable.no_feedback_sent);

                    numberOfQuestions.setVisibility(View.VISIBLE);

                } else {

                    List<HashMap> branchStatusArray;

                    // An absent value or a String value becomes null. getTotalAnsweredForBranch
                    // treats null as having no entries, so the answered count is 0.
                    if (((HashMap) object).get("branchStatusArray") == null) {
                        branchStatusArray = null;
                    } else {
                        if (((HashMap) object).get("branchStatusArray").getClass() == String.class) {
                            branchStatusArray = null;
                        } else {
                            branchStatusArray = (List<HashMap>) ((HashMap) object).get("branchStatusArray");
                        }

                    }

                    // The matched count is parsed from its string form, so it must print as a
                    // plain integer for parseInt to succeed.
                    int totalAnswered = Integer.parseInt(getTotalAnsweredForBranch(branch.getObjectId(), branchStatusArray));

                    int totalQuestionCount;

                    // The total is put on the cache object only when it is numeric. Otherwise it
                    // stays 0 and the field is left unset, which the offline path also reads as 0.
                    if (((HashMap) object).get("totalQuestionCount") == null) {
                        totalQuestionCount = 0;
                    } else {
                        if (((HashMap) object).get("totalQuestionCount").getClass() == String.class) {
                            totalQuestionCount = 0;
                        } else {
                            totalQuestionCount = Integer.parseInt(((HashMap) object).get("totalQuestionCount").toString());

                            compliance.put("totalQuestionCount", totalQuestionCount);
                        }
                    }

                    // Caps the answered count at the total, e.g. 7 answered of 5 becomes 5,
                    // showing "5 / 5 questions done" with feedback_sent.
                    if (totalAnswered > totalQuestionCount) {
                        totalAnswered = totalQuestionCount;
                    }

                    compliance.put("totalAnswered", totalAnswered);

                    if (current) {
                        if (totalQuestionCount > 0) {

                            String questionsAnsweredMessage = totalAnswered + " / " + totalQuestionCount + " questions done";

                            numberOfQuestions.setText(questionsAnsweredMessage);

                        } else {

                            numberOfQuestions.setText("No questions available");
                        }

                        numberOfQuestions.setVisibility(View.VISIBLE);

                        // Set the feedback question image.
                        if (totalAnswered >= totalQuestionCount && totalQuestionCount > 0) {
                            feedbackImage.setImageResource(R.drawable.feedback_sent);
                        } else {
                            feedbackImage.setImageResource(R.drawable.no_feedback_sent);
                        }
                    }

                    // Runs even when the row has moved on, so the cache is still refreshed for
                    // this scorecard and branch.
                    getSurveyComplete(params, branch, scorecard, numberOfBranches, compliance);
                }

                if (current) {
                    feedbackImage.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    private void getSurveyComplete(Map<String, Object> params, final Branch branch, final Scorecard scorecard,
            final TextView numberOfBranches, final ParseObject compliance) {

        ParseCloud.callFunctionInBackground("getBranchSurveyCompleteCount", params, new FunctionCallback<Object>() {

            @Override
            public void done(Object object, ParseException e) {

                final boolean current = numberOfBranches.getTag() == scorecard;

                // On error nothing is pinned, so the previous pin stays as the offline
                // fallback.
                if (e != null) {
                    if (current) {
                        numberOfBranches.setText("No surveys available");
                        numberOfBranches.setVisibility(View.VISIBLE);
                    }
                } else {

                    List<HashMap> branchesCompleteArray;

                    // An absent or String value becomes an empty list, which gives a count of 0
                    // and the text "0 surveys".
                    if (((HashMap) object).get("branchCompleteArray") == null) {
                        branchesCompleteArray = new ArrayList<>();
                    } else {
                        if (((HashMap) object).get("branchCompleteArray").getClass() == String.class) {
                            branchesCompleteArray = new ArrayList<>();
                        } else {
                            branchesCompleteArray = (List<HashMap>) ((HashMap) object).get("branchCompleteArray");
                        }
                    }

                    int totalSurveysDone = Integer.parseInt(getTotalSurveysDone(branch.getObjectId(), branchesCompleteArray));

                    if (branchesCompleteArray != null) {

                        if (current) {
                            numberOfBranches.setText(totalSurveysDone + (((totalSurveysDone <= 1) && (totalSurveysDone != 0)) ? " survey" : " surveys"));

                        }
                        // Stored whether or not the row is current, so the next offline read sees
                        // this count.
                        compliance.put("totalSurveysDone", totalSurveysDone);

                    } else if (current) {

                        numberOfBranches.setText("No surveys available");
                    }

                    if (current) {
                        numberOfBranches.setVisibility(View.VISIBLE);
                    }

                    String pinName = "";

                    if (ParseUser.getCurrentUser() != null) {
                        pinName = "branchData" + ParseUser.getCurrentUser().getObjectId() + scorecard.getObjectId() + branch.getObjectId();
                    }

                    // The record now holds the values that the cloud results supplied and replaces
                    // what was pinned before.
                    updateBranchCache(pinName, compliance);

                }
            }
        });
    }

    /**
     * Unpins first and pins in the callback, so the old record is removed before the new one is
     * stored. The callback ignores e, so the pin happens even if the unpin reported an error.
     */
    private void updateBranchCache(final String pinName, final ParseObject compliance) {
        // Replace the cached compliance under this pin with the fresh one
        ParseObject.unpinAllInBackground(pinName, new DeleteCallback() {
            @Override
            public void done(ParseException e) {

                compliance.pinInBackground(pinName);

            }
        });
    }

    /**
     * Scans every entry and keeps the count of the last one whose id equals branchId, returning
     * "0" for a null list or no match. Each entry needs non-null "id" and "count" values, because
     * toString is called on both.
     */
    private String getTotalAnsweredForBranch(String branchId, List<HashMap> branchStatusArray) {

        String returnString = "0";

        if (branchStatusArray != null) {

            for (int i = 0; i < branchStatusArray.size(); i++) {

                String id = branchStatusArray.get(i).get("id").toString();

                if (id.equals(branchId)) {

                    returnString = branchStatusArray.get(i).get("count").toString();
                }

            }
        }

        return returnString;
    }

    /**
     * Same lookup as getTotalAnsweredForBranch, over the completed-survey entries: the last
     * matching entry's count wins, and "0" is returned when nothing matches.
     */
    private String getTotalSurveysDone(String branchId, List<HashMap> branchCompleteArray) {

        String returnString = "0";

        if (branchCompleteArray != null) {

            for (int i = 0; i < branchCompleteArray.size(); i++) {

                String id = branchCompleteArray.get(i).get("id").toString();

                if (id.equals(branchId)) {

                    returnString = branchCompleteArray.get(i).get("count").toString();
                }

            }
        }

        return returnString;
    }
}
