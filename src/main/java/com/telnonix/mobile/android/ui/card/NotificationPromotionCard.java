/*
 * Promotion notification card. Callers set the promotion details, such as name, principal,
 * retailer, start date, price, product, type, supplier image URL and branch list.
 * setupInnerViewElements binds them into the promotion layout after the base notification binding.
 * Each text view is written only for a non-null value, the price and its label are shown or hidden
 * together, and the branch list is joined into one comma-separated line. Subclasses reuse the
 * protected view fields and the getters to bind extra views in their own layouts.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.manager.LabelManager;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.util.CurrencyUtils;
import com.telnonix.mobile.android.util.DateUtils;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.Date;
import java.util.List;

public class NotificationPromotionCard extends NotificationCard {
	/**
	 * Tag for the debug line logged when a supplier image is requested.
	 */
	private static final String TAG = LogUtils.makeLogTag(NotificationPromotionCard.class);

	private String promotionName;
	private String principleName;
	private String retailer;
	private Date startDate;
	/**
	 * Held as a Number so any numeric type can be set. The binding compares its doubleValue with 0
	 * and passes the Number itself to CurrencyUtils for formatting.
	 */
	private Number price;
	private String productName;
	private String promotionType;
	private String supplierImageUrl;
	/**
	 * Its names fill the branch line; a null or empty list shows "No stores" instead.
	 */
	private List<Branch> branches;

	/**
	 * View fields are protected so subclasses can reach and rebind them after calling this
	 * binding.
	 */
	protected ImageView mSupplierImage;
	protected TextView mPromotionName;
	protected TextView mPrincipleName;
	protected TextView mStartDate;
	protected TextView mBranchName;
	protected TextView mPrice;
	protected TextView mProductName;
	protected TextView mPromotionType;
	protected TextView mMoreInformation;
	protected TextView mPrincipalLabel;
	protected TextView mProductLabel;
	protected TextView mRetailerName;

	public String getPromotionName() {
		return promotionName;
	}

	public void setPromotionName(final String pPromotionName) {
		this.promotionName = pPromotionName;
	}

	public String getPrincipleName() {
		return principleName;
	}

	public void setPrincipleName(final String pPrincipleName) {
		this.principleName = pPrincipleName;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(final Date pStartDate) {
		this.startDate = pStartDate;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String pProductName) {
		this.productName = pProductName;
	}

	public String getPromotionType() {
		return promotionType;
	}

	public void setPromotionType(final String pPromotionType) {
		this.promotionType = pPromotionType;
	}

	public Number getPrice() {
		return price;
	}

	public void setPrice(final Number pPrice) {
		this.price = pPrice;
	}

	public String getSupplierImageUrl() {
		return supplierImageUrl;
	}

	public void setSupplierImageUrl(String pSupplierImageUrl) {
		this.supplierImageUrl = pSupplierImageUrl;
	}

	public List<Branch> getBranches() {
		return branches;
	}

	public void setBranches(List<Branch> pBranches) {
		this.branches = pBranches;
	}

	public String getRetailer() {
		return retailer;
	}

	public void setRetailer(String pRetailer) {
		this.retailer = pRetailer;
	}

	public NotificationPromotionCard(final Context pContext) {
		this(pContext, R.layout.notification_card_promotion_inner_content);
	}

	public NotificationPromotionCard(final Context pContext,
			final int pInnerLayout) {
		super(pContext, pInnerLayout);
	}

	/**
	 * Joins branch names in list order with ", " between them and nothing after the last. North
	 * and South give "North, South", a single branch gives its name alone, and an empty list gives
	 * "". The list must be non-null, so callers check it first.
	 */
	protected String getFormattedBranches() {
		String formattedBranches = "";

		for (int i = 0; i < branches.size(); i++) {
			Branch branch = branches.get(i);
			formattedBranches += branch.getName() + (i == branches.size() - 1 ? "" : ", ");
		}
		return formattedBranches;
	}

	@Override
	public void setupInnerViewElements(ViewGroup pParent, View pInnerView) {
		// The base binding runs first, so the name, message, time and feedback icon are set before
		// the promotion views.
		super.setupInnerViewElements(pParent, pInnerView);

		mPrincipalLabel = (TextView) pParent.findViewById(R.id.principle_label);
		mProductLabel = (TextView) pParent.findViewById(R.id.product_name_label);
		mSupplierImage = (ImageView) pParent.findViewById(R.id.notification_supplier_image);
		mPromotionName = (TextView) pParent.findViewById(R.id.promotion_name);
		mPrincipleName = (TextView) pParent.findViewById(R.id.principle_name);
		mStartDate = (TextView) pParent.findViewById(R.id.start_date);
		mRetailerName = (TextView) pParent.findViewById(R.id.retailer_name);
		mBranchName = (TextView) pParent.findViewById(R.id.retail_store);
		mProductName = (TextView) pParent.findViewById(R.id.product_name);
		mPromotionType = (TextView) pParent.findViewById(R.id.promotion_type);
		mPrice = (TextView) pParent.findViewById(R.id.promotion_price);
		mMoreInformation = (TextView) pParent.findViewById(R.id.more_information);

		if (supplierImageUrl != null && supplierImageUrl.length() > 0) {
			Picasso.with(getContext()).load(supplierImageUrl)
					.resizeDimen(R.dimen.image_principal_size, R.dimen.image_principal_size)
					.centerInside()
					.into(mSupplierImage);

			LogUtils.LOGD(TAG, "Principal image url: " + supplierImageUrl);
		}

		// The product label text comes from LabelManager for the target "Product", and is set only
		// when the layout has that label view.
		if (mProductLabel != null) {
			mProductLabel.setText(LabelManager.getInstance().getLabelByReplaceTarget("Product"));
		}

		if (promotionName != null) {
			mPromotionName.setText(promotionName);
		}

		// Hides both the price and its label unless the price is positive. Null and 0 are hidden,
		// while a fractional price such as 0.99 is shown.
		if (price != null && price.doubleValue() > 0) {
			// Making both views visible explicitly lets a later bind with a positive price undo a
			// hide from an earlier bind of the same views.
			mPrice.setVisibility(View.VISIBLE);
			pParent.findViewById(R.id.price_label).setVisibility(View.VISIBLE);
			mPrice.setText(CurrencyUtils.formatCurrency(price));
		} else {
			mPrice.setVisibility(View.GONE);

			TextView priceLabel = (TextView) pParent.findViewById(R.id.price_label);
			priceLabel.setVisibility(View.GONE);
		}

		if (principleName != null) {
			mPrincipleName.setText(principleName.toString());
		}

		if (startDate != null) {
			mStartDate.setText(DateUtils.formatDate(startDate));
		}

		if (productName != null) {
			mProductName.setText(productName);
		}

		if (promotionType != null) {
			mPromotionType.setText(promotionType);
		}

		if (productName != null) {
			mProductName.setText(productName);
		}

		if (retailer != null) {
			mRetailerName.setText(retailer);
		}

		// A null list and an empty list both show "No stores".
		if (branches != null && branches.size() > 0) {
			mBranchName.setText(getFormattedBranches());
		} else {
			mBranchName.setText("No stores");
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
	 * Returns 0 as this card's type.
	 */
	@Override
	public int getType() {
		return 0;
	}

}
