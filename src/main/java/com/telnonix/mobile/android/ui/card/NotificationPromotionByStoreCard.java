/*
 * Promotion card variant that also shows how many stores the promotion covers. Its setup first
 * runs the parent promotion binding. It then looks up the same view ids again and rebinds the
 * supplier image, name, price, start date, product and type from the parent's getters, and finally
 * writes the branch line and the store count.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.util.CurrencyUtils;
import com.telnonix.mobile.android.util.DateUtils;
import com.telnonix.mobile.android.util.LogUtils;

public class NotificationPromotionByStoreCard extends NotificationPromotionCard {
    protected TextView mNumberOfStores;
    /**
     * Tag for the debug line logged when a supplier image is requested.
     */
    private static final String TAG = LogUtils.makeLogTag(NotificationPromotionByStoreCard.class);

    public NotificationPromotionByStoreCard(final Context pContext) {
        this(pContext, R.layout.notification_card_promotion_by_store_inner_content);
    }

    public NotificationPromotionByStoreCard(final Context pContext, final int pInnerLayout) {
        super(pContext, pInnerLayout);
    }

    @Override
    public void setupInnerViewElements(ViewGroup pParent, View pInnerView) {
        super.setupInnerViewElements(pParent, pInnerView);

        // Repeats the parent's lookups with the same ids and adds the store-count view, which only
        // this layout uses.
        mSupplierImage = (ImageView) pParent.findViewById(R.id.notification_supplier_image);
        mPromotionName = (TextView) pParent.findViewById(R.id.promotion_name);
        mNumberOfStores = (TextView) pParent.findViewById(R.id.number_of_stores);
        mPrincipleName = (TextView) pParent.findViewById(R.id.principle_name);
        mStartDate = (TextView) pParent.findViewById(R.id.start_date);
        mBranchName = (TextView) pParent.findViewById(R.id.retail_store);
        mProductName = (TextView) pParent.findViewById(R.id.product_name);
        mPromotionType = (TextView) pParent.findViewById(R.id.promotion_type);
        mPrice = (TextView) pParent.findViewById(R.id.promotion_price);
        mMoreInformation = (TextView) pParent.findViewById(R.id.more_information);

        if (getSupplierImageUrl() != null && getSupplierImageUrl().length() > 0) {
            // Only a non-empty URL is loaded. Picasso scales the image to the image_principal_size
            // dimension on both sides with centerInside, which fits it inside that box without
            // cropping, and sets it on the supplier image view.
            Picasso.with(getContext()).load(getSupplierImageUrl())
                    .resizeDimen(R.dimen.image_principal_size, R.dimen.image_principal_size)
                    .centerInside()
                    .into(mSupplierImage);

            LogUtils.LOGD(TAG, "Principal image url: " + getSupplierImageUrl());
        }

        if (getPromotionName() != null) {
            mPromotionName.setText(getPromotionName());
        }

        // The price is shown only when it is positive. Otherwise it is hidden together with its
        // label.
        if (getPrice() != null && getPrice().doubleValue() > 0) {
            mPrice.setText(CurrencyUtils.formatCurrency(getPrice()));
        } else {
            mPrice.setVisibility(View.GONE);

            TextView priceLabel = (TextView) pParent.findViewById(R.id.price_label);
            priceLabel.setVisibility(View.GONE);
        }

        if (getStartDate() != null) {
            mStartDate.setText(DateUtils.formatDate(getStartDate()));
        }

        if (getProductName() != null) {
            mProductName.setText(getProductName());
        }

        if (getPromotionType() != null) {
            mPromotionType.setText(getPromotionType());
        }

        if (getProductName() != null) {
            mProductName.setText(getProductName());
        }

        // With three branches named A, B and C, the branch view reads "A, B, C" and the count view
        // reads "3 " followed by the number_of_stores string. An empty list gives a count of 0 and
        // "No stores". A null list skips both: the count view keeps its layout text, and the
        // branch view keeps the "No stores" that the parent binding wrote.
        if (getBranches() != null) {
            if (getBranches().size() > 0) {
                mBranchName.setText(getFormattedBranches());
                String stores = String.valueOf(getBranches().size()) + " " + getContext().getString(R.string.number_of_stores);
                mNumberOfStores.setText(stores);
            } else {
                String stores = String.valueOf(0) + " " + getContext().getString(R.string.number_of_stores);
                mBranchName.setText("No stores");
                mNumberOfStores.setText(stores);
            }

        }

    }

    /**
     * Does nothing, so the feedback icon stays as the base binding drew it.
     */
    @Override
    public void updateResponseState() {
        // no implementation yet
    }

    /**
     * Returns 0, the same type value the parent promotion card reports.
     */
    @Override
    public int getType() {
        return 0;
    }

}
