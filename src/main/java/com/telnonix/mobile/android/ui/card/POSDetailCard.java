package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.telnonix.mobile.android.R;

/**
 * Detail variant of POSCard that only swaps in the detail inner layout.
 */
public class POSDetailCard extends POSCard {

	public POSDetailCard(Context context) {
		this(context, R.layout.pos_card_detail_inner_content);
	}

	public POSDetailCard(Context context, int innerLayout) {
		super(context, innerLayout);
	}

	/**
	 * @param productLabel
	 *            the productLable to set
	 */
	public void setProductLable1(String productLabel) {
		POSCard.productLabel = productLabel;
	}
	
	/**
	 * @param posTypeLabel
	 *            the posTypeLabel to set
	 */
	public void setPosType1(String posTypeLabel) {
		POSCard.posTypeLabel = posTypeLabel;
	}
	

	/**
	 * @param multiProducts
	 *            whether the card lists several products
	 */
	public void setMultipleProducts1(boolean multiProducts) {
		POSCard.multiProducts = multiProducts;
	}
	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		super.setupInnerViewElements(parent, view);
		
	}
}
