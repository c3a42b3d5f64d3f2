/*
 * Fills a card's inner layout with one CallToAction: its title, created, due and resolved dates,
 * status with a coloured circle, owner name, description, products, branch and type. The caller
 * must set callToAction before setupInnerViewElements runs, because that method reads it without a
 * null check. The two label strings and the single/multi-product switch are static, so every
 * POSCard shares them, and each card reads their current values when its views are set up. Most
 * fields are shown when their source value is present and set to GONE otherwise.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseUser;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.CallToAction;
import com.telnonix.mobile.android.model.Product;

import java.text.SimpleDateFormat;

public class POSCard extends BaseCard {

	protected TextView descriptionValue;
	protected TextView createdDateValue;
	protected TextView dueDateValue;
	protected TextView posTitle;
	protected TextView statusValue;
	protected View statusView;
	protected TextView ownerValue;
	protected TextView branchValue;
	protected TextView posTypeValue;
	protected TextView resolvedDateValue;
	protected TextView resolvedDateLabel;
	protected TextView productValue;
	private TextView txtProductLable;
	private TextView posTypeValueLable;
	
	public CallToAction callToAction;
	/**
	 * Shared by all instances; setupInnerViewElements copies these into the product and type label
	 * views, so they must be set before a card's views are set up.
	 */
	public static String productLabel="";
	public static String posTypeLabel="";
	/**
	 * When false, productValue shows getProduct().getName(); when true, it shows the names from
	 * getProducts() joined by commas.
	 */
	public static boolean multiProducts;

	public CallToAction getCallToAction() {
		return callToAction;
	}

	public void setCallToAction(CallToAction callToAction) {
		this.callToAction = callToAction;
	}

	public POSCard(Context context) {
		this(context, R.layout.pos_card_inner_content);
	}

	/**
	 * This is an instance method, but it writes the static flag, so it changes the product mode
	 * for every card.
	 */
	public void setMultiProducts(boolean multiProduct) {
		multiProducts = multiProduct;
	}

	public static void setProductLabel(String product) {
		productLabel = product;
	}
	
	public static void setPosType(String posType) {
		posTypeLabel = posType;
	}

	/**
	 * Lets a subclass supply its own inner layout; the fields are bound from that layout by the
	 * same view ids.
	 */
	public POSCard(Context context, int innerLayout) {
		super(context, innerLayout);
	}

	/**
	 * Looks up every view by id in parent, then shows or hides each field according to whether its
	 * value in callToAction is null.
	 */
	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		// Retrieve the References to the different TextView's
		posTitle = (TextView) parent.findViewById(R.id.pos_title);
		createdDateValue = (TextView) parent
				.findViewById(R.id.created_date_value);
		statusValue = (TextView) parent.findViewById(R.id.status_value);
		statusView = parent.findViewById(R.id.status_view);
		ownerValue = (TextView) parent.findViewById(R.id.owner_value);
		descriptionValue = (TextView) parent
				.findViewById(R.id.description_value);
		productValue = (TextView) parent.findViewById(R.id.product_value);
		branchValue = (TextView) parent.findViewById(R.id.branch_value);
		posTypeValue = (TextView) parent.findViewById(R.id.pos_type_value);
		posTypeValueLable = (TextView)parent.findViewById(R.id.pos_type);
		dueDateValue = (TextView) parent.findViewById(R.id.due_date_value);
		resolvedDateValue = (TextView) parent
				.findViewById(R.id.resolved_date_value);

		resolvedDateLabel = (TextView) parent.findViewById(R.id.resolved_date);
		txtProductLable = (TextView)parent.findViewById(R.id.product);
		txtProductLable.setText(productLabel);
		posTypeValueLable.setText(posTypeLabel);
		// The creator may be absent; in that case the owner field is hidden further down.
		ParseUser user = this.callToAction.getCreatedBy();
	

		// Set Title
		if (this.callToAction.getTitle() != null) {
			posTitle.setVisibility(View.VISIBLE);
			posTitle.setText(this.callToAction.getTitle());
		} else {
			posTitle.setVisibility(View.GONE);
		}
		// Set Created Date
		if (this.callToAction.getCreatedAt() != null) {
			createdDateValue.setVisibility(View.VISIBLE);
			// The text shows weekday, day, month and year, then the 12-hour time with an AM/PM
			// marker, in the device's default locale and time zone.
			SimpleDateFormat formatter = new SimpleDateFormat(
					"EEE, d MMM yyyy hh:mm aaa");
			String createdAt = formatter.format(this.callToAction
					.getCreatedAt());
			createdDateValue.setText(createdAt);
		} else {
			createdDateValue.setVisibility(View.GONE);
		}
		// Set Due Date value
		if (this.callToAction.getDueDate() != null) {
			dueDateValue.setVisibility(View.VISIBLE);
			SimpleDateFormat dFormatter = new SimpleDateFormat("EEE, d MMM yyyy");
			String dueDate = dFormatter.format(callToAction.getDueDate());
			dueDateValue.setText(dueDate);
		} else {
			// Visibility is not changed here, so the due field keeps its current visibility and
			// reads "none" instead of being hidden.
			dueDateValue.setText("none");
		}
		// Set Resolved Date
		if (this.callToAction.getResolvedAt() != null) {
			resolvedDateValue.setVisibility(View.VISIBLE);
			resolvedDateLabel.setVisibility(View.VISIBLE);
			SimpleDateFormat dFormatter = new SimpleDateFormat(
					"EEE, d MMM yyyy hh:mm aaa");
			String resolvedDate = dFormatter.format(callToAction
					.getResolvedAt());
			resolvedDateValue.setText(resolvedDate);
		} else {
			resolvedDateValue.setVisibility(View.GONE);
			// The label is hidden with the value so no empty "resolved" heading remains; it is
			// made visible again with the value when a resolved date is present.
			resolvedDateLabel.setVisibility(View.GONE);
		}
		// Set Status
		if (this.callToAction.getStatus() != null) {
			// Display Circle
			statusView.setVisibility(View.VISIBLE);
			statusValue.setVisibility(View.VISIBLE);
			statusValue.setText(this.callToAction.getStatus());

			// Set Color of the Status Circle
			GradientDrawable circleDrawable = (GradientDrawable) statusView
					.getBackground();
			// The background of statusView must be a GradientDrawable, or the cast fails. The
			// colour string comes from the status and the resolved state, and Color.parseColor
			// throws if it cannot read that string.
			circleDrawable.setColor(Color.parseColor(CallToAction
					.getColorForStatus(this.callToAction.getStatus(),
							this.callToAction.getResolvedState())));
		} else {
			statusValue.setVisibility(View.GONE);
			statusView.setVisibility(View.GONE);
		}
		// Display Owner Name
		if (user != null) {
			ownerValue.setVisibility(View.VISIBLE);
			// Missing name fields are left out of the owner text, e.g. "Ann".
			String owner = ((user.getString("firstName") != null ? user.getString("firstName") : "") + " "
					+ (user.getString("lastName") != null ? user.getString("lastName") : "")).trim();
			ownerValue.setText(owner);
		} else {
			ownerValue.setVisibility(View.GONE);
		}
		// Display Description
		if (this.callToAction.getInformation() != null) {
			descriptionValue.setVisibility(View.VISIBLE);
			descriptionValue.setText(this.callToAction.getInformation());
		} else {
			descriptionValue.setVisibility(View.GONE);
		}
		// Display Products
		if (!multiProducts) {
			// If Product exists display it
			if (this.callToAction.getProduct() != null) {
				productValue.setVisibility(View.VISIBLE);
				productValue.setText(this.callToAction.getProduct().getName());
			} else {
				productValue.setVisibility(View.GONE);
			}
		} else {
			// If Multiple Product exists display it
			if (this.callToAction.getProducts() != null) {
				productValue.setVisibility(View.VISIBLE);
				// Names are joined with a bare comma and null names are skipped; for example,
				// names A, null and B give "A,B". If every name is null, the view stays visible
				// with empty text.
				StringBuilder products = new StringBuilder();
				for (Product product : this.callToAction.getProducts()) {
					if (product.getName() == null) {
						continue;
					}
					if (products.toString().equals("")) {
						products.append(product.getName());
					} else {
						products.append(",");
						products.append(product.getName());
					}

				}
				productValue.setText(products.toString());
			} else {
				productValue.setVisibility(View.GONE);
			}
		}
		// Display Branch Information
		if (this.callToAction.getBranch() != null) {
			branchValue.setVisibility(View.VISIBLE);
			branchValue.setText(this.callToAction.getBranch().getName());
		} else {
			branchValue.setVisibility(View.GONE);
		}
		// Display Type Information
		if (this.callToAction.getType() != null) {
			posTypeValue.setVisibility(View.VISIBLE);
			posTypeValue.setText(this.callToAction.getType());
		} else {
			posTypeValue.setVisibility(View.GONE);
		}
	}
}
