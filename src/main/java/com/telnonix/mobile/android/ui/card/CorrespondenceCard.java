/*
 * Shows one Communication's correspondence: the supplier thumbnail, the time since the
 * correspondence was created, the promotion and branch names, the compliance answer in its colour,
 * the reason and the number of photos. Nothing is filled in unless the correspondence exists and
 * its data is available. Each view is checked for null before use, so an inner layout passed to
 * the constructor may leave any of them out. The communication must be set before setup.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Communication;

/**
 * A class to represent a Correspondence card to be displayed in a View
 *
 * 
 */
public class CorrespondenceCard extends BaseCard {

    protected TextView mPromotionName;
    protected TextView mRetailStoreName;
    protected TextView mCorrespondenceTime;
    protected TextView mComplianceMessage;
    protected TextView mReasonMessage;
    protected TextView mNumberPhotos;

    private Communication communication;
    private ImageView mPrincipleImage;

    public Communication getCommunication() {
        return communication;
    }

    public void setCommunication(Communication communication) {
        this.communication = communication;
    }

    public CorrespondenceCard(Context context, int innerLayout) {
        super(context, innerLayout);
        init();
    }

    public CorrespondenceCard(Context context) {
        this(context, R.layout.correspondence_card_inner_content);
    }

    /**
     * Called from the constructor and empty here; because it is public, a subclass can override it
     * to add its own setup.
     */
    public void init() {
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        super.setupInnerViewElements(parent, view);
        mPromotionName = (TextView) parent.findViewById(R.id.promotion_name);
        mRetailStoreName = (TextView) parent.findViewById(R.id.retail_store);
        mCorrespondenceTime = (TextView) parent.findViewById(R.id.correspondence_time);
        mComplianceMessage = (TextView) parent.findViewById(R.id.compliance_message);
        mReasonMessage = (TextView) parent.findViewById(R.id.reason_message);
        mNumberPhotos = (TextView) parent.findViewById(R.id.number_of_photos);

        mPrincipleImage = (ImageView) parent.findViewById(R.id.promotion_supplier_image);

        // isDataAvailable is Parse's check that the object's fields have been fetched, so a
        // correspondence that is only a pointer leaves every view unfilled.
        if (communication.getCorrespondence() != null && communication.getCorrespondence().isDataAvailable()) {

            if (mPrincipleImage != null) {

                String thumbnailURL = communication.getPromotion().getProduct().getPrinciple()
                        .getThumbnail();

                // The image is scaled to fit inside a square that is image_profile_medium_size on
                // each side.
                if (thumbnailURL != null && thumbnailURL.length() > 0) {

                    Picasso.with(getContext()).load(thumbnailURL)
                            .resizeDimen(R.dimen.image_profile_medium_size, R.dimen.image_profile_medium_size)
                            .centerInside().into(mPrincipleImage);

                }
            }

            if (mCorrespondenceTime != null) {

                long correspondenceTime = communication.getCorrespondence().getCreatedAt().getTime();

                // SECOND_IN_MILLIS lets spans under a minute be shown in seconds, and the two
                // flags shorten the relative words and month names.
                mCorrespondenceTime.setText(DateUtils.getRelativeTimeSpanString(correspondenceTime,
                        System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH));

            }

            if (mPromotionName != null)
                mPromotionName.setText(communication.getPromotion().getName());
            if (mRetailStoreName != null)
                mRetailStoreName.setText(communication.getBranch().getName());
            if (mComplianceMessage != null) {

                // The text is set before the null check, so a null compliance shows no text but
                // keeps the colour the view already had.
                mComplianceMessage.setText(communication.getCorrespondence().getCompliance());

                String compliance = communication.getCorrespondence().getCompliance();

                if (compliance != null) {

                    // Only the four compliance values known to ComplianceUtils change the colour;
                    // any other string keeps the current colour.
                    ComplianceUtils.setComplianceColorForTextView(compliance, mComplianceMessage, getContext());

                }

            }

            // A null reason is shown as the no_reason_given string rather than as blank text.
            if (mReasonMessage != null && getContext() != null
                    && getContext().getResources() != null)
                mReasonMessage
                        .setText(communication.getCorrespondence().getReason() == null ? getContext()
                                .getResources().getString(R.string.no_reason_given) : communication
                                .getCorrespondence().getReason());

            if (mNumberPhotos != null) {

                // Shows the size of the photos list as a number; for example, three photos give
                // "3".
                int numOfPhotos = communication.getPhotos().size();
                mNumberPhotos.setText(Integer.toString(numOfPhotos));
            }

        }
    }

}
