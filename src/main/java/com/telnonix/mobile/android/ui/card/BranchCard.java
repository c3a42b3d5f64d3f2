/*
 * Shows one Branch as a card with the retailer thumbnail, the branch name, the retailer name and a
 * count of the branch's open promotions. When setupInnerViewElements runs and the current Parse
 * user's userType is not "BLACKOPS-USER", it either starts a background Parse count query or
 * reuses the count cached in promotionCount. The card stores itself as a tag on the count view.
 * The query callback writes the count only while that tag still points at this card, so a recycled
 * view is not given another branch's number. The branch must be set before setup.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Promotion;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.ArrayList;

/**
 * A class to represent a Branch card to be displayed in a View
 *
 * 
 */
public class BranchCard extends BaseCard {

    private static final String TAG = LogUtils.makeLogTag(BranchCard.class);
    protected TextView mBranchName;
    protected TextView mRetailerName;
    protected TextView mNumberOfPromotions;
    protected ImageView mImageView;
    private Branch branch;
    /**
     * -1 means the count has not been fetched, since a count from the server is 0 or more; the
     * first setup queries and later setups reuse the stored value.
     */
    private int promotionCount = -1;

    public BranchCard(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    public Branch getBranch() {
        return branch;
    }

    public void setBranch(Branch branch) {
        this.branch = branch;
    }

    public BranchCard(Context context) {
        this(context, R.layout.branch_card_inner_content);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        mImageView = (ImageView) parent.findViewById(R.id.image_view);
        mBranchName = (TextView) parent.findViewById(R.id.branch_name);
        mRetailerName = (TextView) parent.findViewById(R.id.retailer_name);
        mNumberOfPromotions = (TextView) parent.findViewById(R.id.number_of_promotions);
        // Tagging under the view's own id links the view to this card. Setup of another card on
        // the same view overwrites the tag, and the callback in getPromotionCount checks for that.
        mNumberOfPromotions.setTag(R.id.number_of_promotions, this);

        // Starts empty so that a branch without a retailer skips the image load below.
        String branchThumbnail = "";

        if (branch.getRetailer() != null)
            branchThumbnail = branch.getRetailer().getThumbnail();

        // A null or empty thumbnail leaves the image view unchanged; otherwise Picasso scales the
        // image to fit inside a square that is image_branch_size on each side.
        if (branchThumbnail != null && branchThumbnail.length() > 0) {
            Picasso.with(getContext()).load(branch.getRetailer().getThumbnail())
                    .resizeDimen(R.dimen.image_branch_size, R.dimen.image_branch_size).centerInside()
                    .into(mImageView);
        }

        if (branch.getName() != null) {
            mBranchName.setText(branch.getName());
        }

        if (branch.getRetailer() != null && branch.getRetailer().getName() != null) {
            mRetailerName.setText(branch.getRetailer().getName());
        }

        // isBlackOpsUser returns a Boolean, so equals(true) compares it with an autoboxed true.
        if (!isBlackOpsUser().equals(true)) {

            // Only update the promotion count if it has not yet been retrieved
            if (promotionCount == -1) {
                getPromotionCount();
            } else {
                updatePromotionCountView(promotionCount);
            }

        } else {
            // INVISIBLE rather than GONE keeps the count's space in the layout.
            mNumberOfPromotions.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Gets the number of open promotions associated with the specific branch.
     */
    private void getPromotionCount() {

        ParseQuery<Promotion> query = new ParseQuery<Promotion>(Promotion.class);

        // Get only promotions for this branch.
        ArrayList<Branch> branchArrayList = new ArrayList<Branch>();
        // whereContainedIn takes a collection, so the single branch is wrapped in a one-element
        // list.
        branchArrayList.add(branch);

        query.whereContainedIn("branch", branchArrayList);

        // Only show promotions that are open.
        query.whereEqualTo("open", true);

        // The callback runs later; the count is only shown if the view still belongs to this card.
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {

                // On an error nothing is shown and promotionCount stays at -1, so the next setup
                // queries again.
                if (e == null) {

                    // The count request succeeded. Log the count

                    promotionCount = count;

                    // Reference comparison that is true only if no other card has claimed this
                    // view since the query started.
                    if (mNumberOfPromotions.getTag(R.id.number_of_promotions) == BranchCard.this) {
                        updatePromotionCountView(promotionCount);
                    }

                    LogUtils.LOGD(TAG, "Promotion count is " + promotionCount + " for branch " + branch.getName());
                }
            }
        });

    }

    /**
     * Update the view with a message based on the count 0, 1 or more.
     *
     * @param count
     */
    private void updatePromotionCountView(int count) {

        // Worked example: 0 gives "no " plus the plural string, 1 gives "1 " plus the singular
        // string, and 5 gives "5 " plus the plural string.
        if (count == 0) {

            mNumberOfPromotions.setText("no "
                    + getContext().getResources().getString(R.string.number_of_promotions));

        } else if (count == 1) {

            mNumberOfPromotions.setText(count
                    + " "
                    + getContext().getResources().getString(
                    R.string.number_of_promotions_singular));

        } else {
            mNumberOfPromotions.setText(count + " "
                    + getContext().getResources().getString(R.string.number_of_promotions));
        }
    }

    /**
     * True only when the current Parse user's userType, read as a string, equals "BLACKOPS-USER"
     * exactly, with case significant. It is static, so it does not depend on any card.
     */
    public static Boolean isBlackOpsUser() {
        Boolean blackOpsUser = false;
        if (ParseUser.getCurrentUser().get("userType").toString()
                .equals("BLACKOPS-USER")) {
            blackOpsUser = true;
        }
        return blackOpsUser;
    }

}
