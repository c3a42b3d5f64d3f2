/*
 * Lists promotions for one branch. Each row shows the name and a relative end date, and then the
 * result of a background Communication query for that promotion, the current user and the branch:
 * a feedback icon, a photo icon, the photo count and compliance text. getView resets the row to a
 * loading state and starts the query. The progress bar carries the promotion as its tag, so a
 * result that arrives after the view has been recycled for another promotion is dropped.
 */
package com.telnonix.mobile.android.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Communication;
import com.telnonix.mobile.android.model.Correspondence;
import com.telnonix.mobile.android.model.Promotion;
import com.telnonix.mobile.android.ui.card.ComplianceUtils;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.List;

public class ListStoresByPromotionAdapter extends ArrayAdapter<Promotion> {
    private static final String TAG = LogUtils.makeLogTag(ListStoresByPromotionAdapter.class);

    private List<Promotion> mPromotions;
    /**
     * Passed to the query builder for every row, so set it before rows are drawn.
     */
    private Branch branch;

    public void setBranch(Branch branch) {
        this.branch = branch;
    }

    public ListStoresByPromotionAdapter(Context context, List<Promotion> promotions) {
        super(context, 0, promotions);
        this.mPromotions = promotions;
    }

    /**
     * All rows use the one list_item_promotion layout, so any recycled view fits any row.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        View view = convertView;
        final Promotion promotion = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (view == null) {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = li.inflate(R.layout.list_item_promotion, parent, false);
        }
        // Lookup view for data population
        final TextView promotionName = (TextView) view.findViewById(R.id.promotion_name);
        final TextView complianceMessage = (TextView) view
                .findViewById(R.id.compliance_message);
        final TextView numberOfPhotos = (TextView) view.findViewById(R.id.number_of_photos);
        final TextView dateLabel = (TextView) view.findViewById(R.id.date_label);
        final ImageView feedbackImageView = (ImageView) view.findViewById(R.id.feedback_image);
        final ImageView photoFeedbackImageView = (ImageView) view.findViewById(R.id.photo_feedback_image);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.loading_progress);

        final View bottomLine = view.findViewById(R.id.bottom_line);

        // Display the promotion info
        promotionName.setText(promotion.getName());

        // Display when the promotion ends, as relative time such as "ends in 5 minutes".
        long endDateMillis = promotion.getEndDate().getTime();
        String promoDateLabel;
        // An end time in the future reads "ends ". An end time equal to now or in the past reads
        // "ended ". The rest of the text comes from DateUtils in abbreviated form.
        if (endDateMillis > System.currentTimeMillis()) {
            promoDateLabel = "ends ";
        } else {
            promoDateLabel = "ended ";
        }
        promoDateLabel += DateUtils.getRelativeTimeSpanString(endDateMillis, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
        dateLabel.setText(promoDateLabel);

        // Only the last row hides its divider; every other row shows it.
        if (position == mPromotions.size() - 1) {
            // hide the bottom line
            bottomLine.setVisibility(View.GONE);
        } else {
            bottomLine.setVisibility(View.VISIBLE);
        }

        // Show the loading progress bar
        progressBar.setVisibility(View.VISIBLE);
        // hides the feedback image by default
        feedbackImageView.setVisibility(View.GONE);
        photoFeedbackImageView.setVisibility(View.GONE);

        getCommunicationByPromotion(promotion, feedbackImageView, photoFeedbackImageView,
                numberOfPhotos, complianceMessage, progressBar);

        // Return the completed view to render on screen
        return view;
    }

    private void getCommunicationByPromotion(final Promotion promotion, final ImageView imageView, final ImageView photoImageView,
                                             final TextView numberOfPhotos,
                                             final TextView complianceMessage, final ProgressBar progressBar) {

        ParseQuery<Communication> query = Communication.createQueryWithOptions(promotion, ParseUser.getCurrentUser(), branch);
        // Set before the query starts so the callback can compare by identity.
        progressBar.setTag(promotion);
        Communication.findInBackgroundWithQuery(new FindCallback<Communication>() {
            @Override
            public void done(List<Communication> list, ParseException e) {
                // A stale result leaves the spinner visible. The query started for the row's
                // current promotion is what hides it.
                if (progressBar.getTag() != promotion) {
                    return;
                }
                // On error the progress bar, photo count and compliance are hidden and the icons
                // stay hidden.
                if (e != null) {
                    // Nothing is reset to the no-feedback icons here, because they were hidden
                    // when the row was bound.
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                    progressBar.setVisibility(View.GONE);
                    numberOfPhotos.setVisibility(View.GONE);
                    complianceMessage.setVisibility(View.GONE);
                } else {
                    // Only the first Communication returned is shown, even when several match.
                    if (list != null && list.size() > 0) {
                        // We show the feedback sent icon
                        Communication communication = list.get(0);
                        Correspondence correspondence = communication.getCorrespondence();
                        imageView.setImageDrawable(getContext().getResources().getDrawable(
                                R.drawable.feedback_sent));

                        if (communication.getPhotos() != null
                                && communication.getPhotos().size() > 0) {
                            // Store has one or more photos
                            int numOfPhotos = communication.getPhotos().size();
                            photoImageView.setImageDrawable(getContext().getResources()
                                    .getDrawable(R.drawable.photo_feedback));
                            // Display photo count
                            numberOfPhotos.setText(Integer.toString(numOfPhotos)
                                    + ((numOfPhotos > 1) ? " photos" : " photo"));
                            numberOfPhotos.setVisibility(View.VISIBLE);
                        } else {
                            // Hide the photos count
                            photoImageView.setImageDrawable(getContext().getResources()
                                    .getDrawable(R.drawable.no_photo_feedback));
                            numberOfPhotos.setVisibility(View.GONE);
                        }
                        if (correspondence != null) {
                            String compliance = correspondence.getCompliance();
                            // A correspondence with null compliance hides the message.
                            if (compliance != null) {
                                complianceMessage.setText(compliance);
                                complianceMessage.setVisibility(View.VISIBLE);
                                // Set color based on Compliance
                                ComplianceUtils.setComplianceColorForTextView(compliance,
                                        complianceMessage, getContext());
                            } else {
                                complianceMessage.setVisibility(View.GONE);
                            }
                        } else {
                            complianceMessage.setVisibility(View.GONE);
                        }
                    } else {
                        // we show an x icon
                        imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.no_feedback_sent));
                        photoImageView.setImageDrawable(getContext().getResources()
                                .getDrawable(R.drawable.no_photo_feedback));
                        numberOfPhotos.setVisibility(View.GONE);
                        complianceMessage.setVisibility(View.GONE);
                    }
                    // Reached after both the found and the empty result, so both icons become
                    // visible with whichever images were set.
                    progressBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    photoImageView.setVisibility(View.VISIBLE);
                }
            }
        }, query);
    }
}
