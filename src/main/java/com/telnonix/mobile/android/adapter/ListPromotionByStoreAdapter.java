/*
 * Lists the branches for one promotion, and for each row fetches in the background whether the
 * current user has a communication for that branch, with its photo count and compliance text.
 * setPromotion must be called before rows are drawn, because every query is built from the stored
 * promotion at the moment getView runs. getView puts the row into a loading state, tags the
 * spinner with the branch and starts getCommunicationByBranch. The callback fills the row only
 * while that tag still names the same branch. When online, the found communication is re-pinned
 * locally, and offline queries read that local datastore instead of the server.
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
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Communication;
import com.telnonix.mobile.android.model.Correspondence;
import com.telnonix.mobile.android.model.Promotion;
import com.telnonix.mobile.android.ui.card.ComplianceUtils;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.List;

public class ListPromotionByStoreAdapter extends ArrayAdapter<Branch> {

    private static final String TAG = LogUtils
            .makeLogTag(ListPromotionByStoreAdapter.class);

    /**
     * The same list handed to the superclass, kept only so getView can tell which position is the
     * last row.
     */
    private List<Branch> mObjects;
    /**
     * Null until setPromotion is called; it is read on every query, so changing it affects rows
     * drawn afterwards.
     */
    private Promotion promotion;

    public void setPromotion(Promotion promotion) {
        this.promotion = promotion;
    }

    public ListPromotionByStoreAdapter(Context context, List<Branch> objects) {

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

        // Check if an existing view is being reused, otherwise inflate the view
        final View view;

        // A row is inflated only when the list has none to recycle, so a reused row still holds
        // the previous branch's views and values.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_promotion, parent,
                    false);
        } else {
            view = convertView;
        }

        TextView promotionName = (TextView) view
                .findViewById(R.id.promotion_name);
        TextView complianceMessage = (TextView) view.findViewById(R.id.compliance_message);
        TextView numberOfPhotos = (TextView) view.findViewById(R.id.number_of_photos);
        ImageView feedbackImageView = (ImageView) view.findViewById(R.id.feedback_image);
        ImageView photoFeedbackImageView = (ImageView) view.findViewById(R.id.photo_feedback_image);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.loading_progress);
        View bottomLine = view.findViewById(R.id.bottom_line);

        promotionName.setText(branch.getName());

        // Hides the divider on the last row and shows it on every other, since row views are
        // recycled across positions.
        if (position == (mObjects.size() - 1)) {
            bottomLine.setVisibility(View.GONE);
        } else {
            bottomLine.setVisibility(View.VISIBLE);
        }

        // Resets the row to its loading state: spinner shown, both icons hidden until the callback
        // decides which drawables they get. A recycled row would otherwise briefly show another
        // branch's result.
        progressBar.setVisibility(View.VISIBLE);
        feedbackImageView.setVisibility(View.GONE);
        photoFeedbackImageView.setVisibility(View.GONE);

        // The query finishes after getView has returned, and by then the list may have recycled
        // these views for another branch; the tag lets the callback skip views showing another.
        progressBar.setTag(branch);
        getCommunicationByBranch(branch, feedbackImageView, photoFeedbackImageView, numberOfPhotos, complianceMessage, progressBar);


        return view;
    }

    /**
     * Builds a query for this promotion, the current user and the branch, then runs it in the
     * background. The passed views are filled in the callback, which runs after getView has
     * returned.
     */
    private void getCommunicationByBranch(final Branch branch, final ImageView imageView, final ImageView photoImageView, final TextView numberOfPhotos, final TextView complianceMessage, final ProgressBar progressBar) {
        ParseQuery<Communication> query = Communication.createQueryWithOptions(promotion, ParseUser.getCurrentUser(), branch);
        // Connectivity is checked here when the query is built and checked again in the callback,
        // so the two checks can disagree.
        if (!AppStatus.getInstance(getContext()).isOnline()) {
            query.fromLocalDatastore();
        }
        Communication.findInBackgroundWithQuery(new FindCallback<Communication>() {
            @Override
            public void done(List<Communication> communications, ParseException e) {
                // On error a log line is written and the spinner, photo count and compliance are
                // hidden; the icons stay hidden.
                if (e != null) {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                    if (progressBar.getTag() == branch) {
                        progressBar.setVisibility(View.GONE);
                        numberOfPhotos.setVisibility(View.GONE);
                        complianceMessage.setVisibility(View.GONE);
                    }
                } else {
                    // Only the first communication is used. A null or empty result falls to the
                    // else branch and shows the no-feedback icons.
                    if (communications != null && communications.size() > 0) {
                        final Communication communication = communications.get(0);
                        Correspondence correspondence = communication.getCorrespondence();
                        // Unpins and then re-pins the communication, and the pin starts only after
                        // the unpin finishes, so the local copy is refreshed for later offline
                        // lookups. The pin runs even if the unpin reported an error.
                        if (AppStatus.getInstance(getContext()).isOnline()) {
                            communication.unpinInBackground(new DeleteCallback() {
                                @Override
                                public void done(ParseException e) {
                                    communication.pinInBackground();
                                }
                            });
                        }
                        // The tag is checked after the re-pin starts, so the local copy is still
                        // refreshed for a row that has since been recycled.
                        if (progressBar.getTag() != branch) {
                            return;
                        }
                        imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.feedback_sent));
                        if (communication.getPhotos() != null && communication.getPhotos().size() > 0) {
                            int numOfPhotos = communication.getPhotos().size();
                            photoImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.photo_feedback));
                            // Builds the count label, for example 1 gives "1 photo" and 3 gives "3
                            // photos"; zero photos never reach this line.
                            numberOfPhotos.setText(Integer.toString(numOfPhotos) + (numOfPhotos > 1 ? " photos" : " photo"));
                            numberOfPhotos.setVisibility(View.VISIBLE);
                        } else {
                            photoImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.no_photo_feedback));
                            numberOfPhotos.setVisibility(View.GONE);
                        }
                        if (correspondence != null) {
                            String compliance = correspondence.getCompliance();
                            // A correspondence with a null compliance hides the message view.
                            if (compliance != null) {
                                complianceMessage.setText(compliance);
                                complianceMessage.setVisibility(View.VISIBLE);
                                ComplianceUtils.setComplianceColorForTextView(compliance, complianceMessage, getContext());
                            } else {
                                complianceMessage.setVisibility(View.GONE);
                            }
                        } else {
                            complianceMessage.setVisibility(View.GONE);
                        }
                    } else {
                        if (progressBar.getTag() != branch) {
                            return;
                        }
                        imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.no_feedback_sent));
                        photoImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.no_photo_feedback));
                        numberOfPhotos.setVisibility(View.GONE);
                        complianceMessage.setVisibility(View.GONE);
                    }
                    // Both success paths end here, hiding the spinner and showing the two icons
                    // that were hidden in getView.
                    progressBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    photoImageView.setVisibility(View.VISIBLE);
                }
            }
        }, query);
    }

    /**
     * Every row uses the same layout, so the list may hand any recycled row to any position.
     */
    public int getViewTypeCount() {

        return 1;
    }
}
