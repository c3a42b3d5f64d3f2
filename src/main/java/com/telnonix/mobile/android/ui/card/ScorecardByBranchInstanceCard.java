/*
 * Shows a ScorecardBranchInstance's creation time on a card. The instance must be set with its
 * setter before setupInnerViewElements runs, because binding reads it directly; binding here does
 * not call the base class setup.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.ScorecardBranchInstance;

/**
 * An extension of {@link BaseCard}.
 * It defines the fields according to the
 * {@link ScorecardBranchInstance} object. The layout
 * is formatted with {@link com.telnonix.mobile.android.R.layout#scorecard_by_branch_instance_card_inner_content}
 *
 */
public class ScorecardByBranchInstanceCard extends BaseCard {

    private ScorecardBranchInstance scorecardBranchInstance;

    public ScorecardBranchInstance getScorecardBranchInstance() {
        return scorecardBranchInstance;
    }

    public void setScorecardBranchInstance(ScorecardBranchInstance mScorecardBranchInstance) {
        scorecardBranchInstance = mScorecardBranchInstance;
    }

    protected TextView mCreatedAt;

    public ScorecardByBranchInstanceCard(Context context) {
        this(context, R.layout.scorecard_by_branch_instance_card_inner_content);
    }

    public ScorecardByBranchInstanceCard(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {

        mCreatedAt = (TextView) parent.findViewById(R.id.created_at);

        // Date.toString gives the default long form in the device's time zone. With no creation
        // date, the text keeps its layout value.
        if (scorecardBranchInstance.getCreatedAt() != null) {
            mCreatedAt.setText(scorecardBranchInstance.getCreatedAt().toString());
        }

    }

}
