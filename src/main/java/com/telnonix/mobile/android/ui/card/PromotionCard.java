/*
 * Fills a promotion summary card from a Promotion that must be set before the card binds its
 * views, with an optional single Branch and a product label key as extra inputs.
 * setupInnerViewElements looks up every view, then copies each field the promotion has into its
 * view. A missing field usually leaves the view as the layout defines it, though activation type
 * falls back to "n/a" and a missing or zero price hides the price views. The product, principle
 * and thumbnail are read through null-guarded locals, so any link in that chain may be absent.
 * Subclasses get an empty updateResponseState hook and updateFeedbackIcon, which picks the sent or
 * not-sent feedback drawable.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.manager.LabelManager;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Principle;
import com.telnonix.mobile.android.model.Product;
import com.telnonix.mobile.android.model.Promotion;
import com.telnonix.mobile.android.model.PromotionType;
import com.telnonix.mobile.android.util.CurrencyUtils;
import com.telnonix.mobile.android.util.DateUtils;

import java.util.List;

public class PromotionCard extends BaseCard {
    private Promotion promotion;
    private List<Branch> branches;
    /**
     * Used only when the promotion itself lists no branches, and then only its name is shown; the
     * detail subclass also puts its name on the card in every case and sends it with its
     * communication query.
     */
    private Branch branch;
    /**
     * Starts empty rather than null so the label lookup always gets a string, even when
     * setProductLabel was never called.
     */
    public String productLable = "";
    /**
     * Has an effect only if called before setupInnerViewElements, which passes the value to
     * LabelManager.getLabelByReplaceTarget to get the displayed text.
     */
    public void setProductLabel(String label) {
        this.productLable = label;
    }
    public Promotion getPromotion() {
        return promotion;
    }

    public void setPromotion(Promotion promotion) {
        this.promotion = promotion;
    }

    public Branch getBranch() {
        return branch;
    }

    public void setBranch(Branch branch) {
        this.branch = branch;
    }

    public List<Branch> getBranches() {
        return branches;
    }

    public void setBranches(List<Branch> branches) {
        this.branches = branches;
    }

    /**
     * View references filled by setupInnerViewElements; only mProductLabel and mFeedbackImage are
     * null-checked before use, so these are the only ones a layout may leave out.
     */
    protected TextView mPrincipalLabel;
    protected TextView mProductLabel;
    protected ImageView mSupplierImage;
    protected View mClosedState;
    protected TextView mPromotionName;
    protected TextView mPromotionNumStores;
    protected TextView mPrincipleName;
    protected TextView mStartDate;
    protected TextView mEndDate;
    protected TextView mRetailBranches;
    protected TextView mRetailerName;
    protected TextView mProductName;
    protected TextView mPromotionType;
    protected TextView mPromotionActivationType;
    protected TextView mPrice;
    protected TextView mPromotionInstruction;
    protected ImageView mFeedbackImage;

    /**
     * Uses the summary layout; subclasses pass their own layout through the second constructor.
     */
    public PromotionCard(Context context) {
        this(context, R.layout.promotion_card_inner_content);
    }

    public PromotionCard(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    /**
     * Precondition: setPromotion has been called, because getPromotion() is dereferenced without a
     * null check from this point on.
     */
    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        mPrincipalLabel = (TextView) parent.findViewById(R.id.principle_label);
        mProductLabel = (TextView) parent.findViewById(R.id.product_name_label);
        mSupplierImage = (ImageView) parent.findViewById(R.id.promotion_supplier_image);
        mClosedState = parent.findViewById(R.id.closed_state);
        mPromotionName = (TextView) parent.findViewById(R.id.promotion_name);
        mPromotionNumStores = (TextView) parent.findViewById(R.id.number_of_stores);
        mPrincipleName = (TextView) parent.findViewById(R.id.principle_name);
        mStartDate = (TextView) parent.findViewById(R.id.start_date);
        mEndDate = (TextView) parent.findViewById(R.id.end_date);
        mRetailBranches = (TextView) parent.findViewById(R.id.retail_store);
        mRetailerName = (TextView) parent.findViewById(R.id.retailer_name);
        mProductName = (TextView) parent.findViewById(R.id.product_name);
        mPromotionType = (TextView) parent.findViewById(R.id.promotion_type);
        mPromotionActivationType = (TextView) parent.findViewById(R.id.promotion_activation_type);
        mPrice = (TextView) parent.findViewById(R.id.promotion_price);
        mPromotionInstruction = (TextView) parent.findViewById(R.id.promotion_instruction);
        mFeedbackImage = (ImageView) parent.findViewById(R.id.feedback_image);

        Product product = null;
        if (getPromotion().getProduct() != null) {
            product = getPromotion().getProduct();
        }

        Principle principle = null;
        if (product != null && product.getPrinciple() != null) {
            principle = product.getPrinciple();
        }
        // Starting from "" lets one length check cover both a missing principle and a missing
        // thumbnail; with no thumbnail the supplier image keeps whatever the layout gives it.
        String thumbnail = "";
        if (principle != null && principle.getThumbnail() != null) {
            thumbnail = principle.getThumbnail();
        }
        if (thumbnail.length() > 0) {
            // Picasso scales the image to fit inside a square whose side is the
            // image_principal_size dimension, with no cropping.
            Picasso.with(getContext())
                    .load(getPromotion().getProduct().getPrinciple().getThumbnail())
                    .resizeDimen(R.dimen.image_principal_size, R.dimen.image_principal_size)
                    .centerInside()
                    .into(mSupplierImage);
        }

        // The closed-state overlay is shown for any promotion that is not open and removed from
        // layout otherwise.
        if (getPromotion().isOpen()) {
            mClosedState.setVisibility(View.GONE);
        } else {
            mClosedState.setVisibility(View.VISIBLE);
        }
        if (mProductLabel != null) {
            mProductLabel.setText(LabelManager.getInstance().getLabelByReplaceTarget(productLable));
        }
        if (getPromotion().getName() != null) {
            mPromotionName.setText(getPromotion().getName());
        }
        // Both the branch names and the store count come from the list returned by
        // Branch.getUserBranchesByUserID, not from the raw promotion list; for example, two
        // returned branches "North" and "South" give "North, South" and "2 " followed by the
        // number_of_stores string.
        if (getPromotion().getBranches() != null && getPromotion().getBranches().size() > 0) {
            List<Branch> userBranches = Branch.getUserBranchesByUserID(getPromotion().getBranches());
            mRetailBranches.setText(getFormattedBranches(userBranches));
            String numStoresText = String.valueOf(userBranches.size()) + " " + getContext().getString(R.string.number_of_stores);
            mPromotionNumStores.setText(numStoresText);
        } else if (getBranch() != null) {
            mRetailBranches.setText(getBranch().getName());
        }
        if (principle != null) {
            mPrincipleName.setText(principle.getName());
        }
        if (getPromotion().getStartDate() != null) {
            mStartDate.setText(DateUtils.formatDate(getPromotion().getStartDate()));
        }
        if (getPromotion().getEndDate() != null) {
            mEndDate.setText(DateUtils.formatDate(getPromotion().getEndDate()));
        }
        if (getPromotion().getRetailer() != null) {
            mRetailerName.setText(getPromotion().getRetailer().getName());
        }
        if (product != null) {
            mProductName.setText(product.getName());
        }
        if (getPromotion().getPromotionType() != null) {
            mPromotionType.setText(getPromotion().getPromotionType().getName());
            // Both branches set the caps and typeface explicitly, so the style never depends on
            // what the view showed before.
            if (getPromotion().getPromotionType().getName().equals(PromotionType.PROMOTION_TYPE_BRAG_ZONE)) {
                mPromotionType.setAllCaps(true);
                mPromotionType.setTypeface(null, Typeface.BOLD);
            } else {
                mPromotionType.setAllCaps(false);
                mPromotionType.setTypeface(null, Typeface.NORMAL);
            }
        }
        // Unlike the other fields, a missing activation type is still written out as "n/a".
        if (getPromotion().getActivationType() != null) {
            mPromotionActivationType.setText(getPromotion().getActivationType().getName());
        } else {
            mPromotionActivationType.setText("n/a");
        }

        // Only a positive price is shown; a null or 0 price is hidden. The price label is hidden
        // with it so no empty label is left on the card.
        if (getPromotion().getPrice() != null && getPromotion().getPrice().doubleValue() > 0) {
            mPrice.setVisibility(View.VISIBLE);
            mPrice.setText(CurrencyUtils.formatCurrency(getPromotion().getPrice()));
            // Looked up here because the price label has no field; it may be absent from the
            // layout, hence the null check.
            View priceLabel = parent.findViewById(R.id.price_label);
            if (priceLabel != null) {
                priceLabel.setVisibility(View.VISIBLE);
            }
        } else {
            mPrice.setVisibility(View.GONE);
            // Looked up here rather than with the others because it is only needed to set the
            // price visibility.
            TextView price_label = (TextView) parent.findViewById(R.id.price_label);
            price_label.setVisibility(View.GONE);
        }
        if (getPromotion().getInstruction() != null) {
            mPromotionInstruction.setText(getPromotion().getInstruction());
        }
    }

    /**
     * Joins names with ", " and puts no separator after the last one; for [A, B, C] the loop
     * appends "A, ", "B, ", then "C", giving "A, B, C", and an empty list gives "".
     */
    protected String getFormattedBranches(List<Branch> branches) {
        String formattedBranches = "";
        for (int i = 0; i < branches.size(); i++) {
            Branch branch = branches.get(i);
            formattedBranches += branch.getName() + (i == branches.size() - 1 ? "" : ", ");
        }
        return formattedBranches;
    }

    public void updateResponseState() {
        // Overridden in PromotionDetailCard.
    }

    /**
     * Does nothing when the layout has no feedback_image view; otherwise it shows feedback_sent
     * for true and no_feedback_sent for false.
     */
    protected void updateFeedbackIcon(boolean hasFeedback) {
        if (mFeedbackImage != null) {
            if (hasFeedback) {
                mFeedbackImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.feedback_sent));
            } else {
                mFeedbackImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.no_feedback_sent));
            }
        }
    }
}
