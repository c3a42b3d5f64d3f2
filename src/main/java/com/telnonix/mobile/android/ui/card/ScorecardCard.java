/*
 * Shows a scorecard's name, supplier thumbnail and store count on a card. The values are set
 * through setters before setupInnerViewElements binds them. The static isBlackOpsUser check, based
 * on the current Parse user, hides the store count for one user type.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Scorecard;

/**
 * An extension of {@link BaseCard}.
 * It defines the fields according to the
 * {@link Scorecard} object. The layout
 * is formatted with {@link R.layout#scorecard_card_inner_content}
 */
public class ScorecardCard extends BaseCard {
    // The main scorecard object
    private Scorecard scorecard;
    private Branch branch;
    /**
     * Number of stores shown on the card. Zero or less leaves the count text as the layout sets
     * it.
     */
    private int branchCount;
    private String scorecardId;
    private String scorecardName;
    private String thumbnailString;

    // Defines the fields in the scorecard layout
    protected TextView mScorecardName;
    protected ImageView mSupplierImage;
    protected TextView mSupplierName;
    protected TextView mScorecardNumStores;

    public ScorecardCard(Context context) {
        this(context, R.layout.scorecard_card_inner_content);
    }

    public ScorecardCard(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    public Branch getBranch() {
        return branch;
    }

    public void setBranch(Branch branch) {
        this.branch = branch;
    }

    public String getScorecardId() {
        return scorecardId;
    }

    public String getScorecardName() {
        return scorecardName;
    }

    public String getThumbnailString() {
        return thumbnailString;
    }

    public Scorecard getScorecard() {
        return scorecard;
    }

    public void setScorecard(Scorecard scorecard) {
        this.scorecard = scorecard;
    }

    public void setBranchCount(int branchCount) {
        this.branchCount = branchCount;
    }

    public void setScorecardId(String scorecardId) {
        this.scorecardId = scorecardId;
    }

    public void setScorecardName(String scorecardName) {
        this.scorecardName = scorecardName;
    }

    public void setThumbnailString(String thumbnailString) {
        this.thumbnailString = thumbnailString;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        mScorecardName = (TextView) parent.findViewById(R.id.scorecard_name);
        mScorecardNumStores = (TextView) parent.findViewById(R.id.number_of_stores);
        mSupplierImage = (ImageView) parent.findViewById(R.id.scorecard_supplier_image);
        mSupplierName = (TextView) parent.findViewById(R.id.principle_name);

        if (scorecardName != null) {
            mScorecardName.setText(scorecardName);

            // The thumbnail loads only when a scorecard name is set and the thumbnail string is
            // non-empty.
            if (thumbnailString != null && thumbnailString.length() > 0) {
                Picasso.with(getContext())
                        .load(thumbnailString)
                        .resizeDimen(R.dimen.image_branch_size, R.dimen.image_branch_size)
                        .centerInside()
                        .into(mSupplierImage);
            }
        }

        if (branchCount > 0) {
            String numberOfStoresText = String.valueOf(branchCount);
            String numberOfStoresLabel;
            // Example: 1 gives "1 Store" and 3 gives "3 Stores".
            if (branchCount > 1) {
                numberOfStoresLabel = " Stores";
            } else {
                numberOfStoresLabel = " Store";
            }
            mScorecardNumStores.setText(numberOfStoresText + numberOfStoresLabel);
        }

        // Users of type BLACKOPS-USER never see the store count.
        if (isBlackOpsUser().equals(true)) {
            mScorecardNumStores.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the current Parse user's userType field and compares it exactly with "BLACKOPS-USER".
     * It requires a logged-in user with that field set, since both are dereferenced directly.
     */
    public static Boolean isBlackOpsUser() {
        Boolean blackOpsUser = false;

        String userTypeString = ParseUser.getCurrentUser().get("userType").toString();

        if (userTypeString.equals("BLACKOPS-USER")) {
            blackOpsUser = true;
        }

        return blackOpsUser;
    }
}
