/*
 * Shows a Principle's name, its thumbnail and a count of its assets, labelled with a plural or a
 * singular string resource. setPrinciple and setPrincipleAssetsAmount must be called before
 * setupInnerViewElements. skipAmount is a counter that callers grow through incrementSkipAmount
 * and read back; the card's own display never reads it.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Principle;

public class PrincipleCard extends BaseCard {

	private int principleAssetsAmount;
	/**
	 * Only the one-argument constructor sets this, and setupInnerViewElements reads it whenever
	 * principleAssetsAmount is above zero.
	 */
	private Context principleContext;
	private Principle principle;

	protected TextView mPrincipleName;

	protected TextView mNumberOfPlanograms;

	protected ImageView mImageView;

	private int skipAmount = 0;
	
	public void setPrincipleAssetsAmount(int principleAssetsAmount) {
		this.principleAssetsAmount = principleAssetsAmount;
	}


	public Principle getPrinciple() {
		return principle;
	}

	public void setPrinciple(Principle principle) {
		this.principle = principle;
	}

	public PrincipleCard(Context context) {
		this(context, R.layout.principle_card_inner_content);
		principleContext = context;
	}

	public PrincipleCard(Context context, int innerLayout) {
		super(context, innerLayout);
	}

	/**
	 * Adds amount to the running total, so a negative amount lowers it.
	 */
	public void incrementSkipAmount(int amount) {
		this.skipAmount += amount;
	}

	public int getSkipAmount() {
		return this.skipAmount;
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {

		mImageView = (ImageView) parent.findViewById(R.id.image_view);
		mPrincipleName = (TextView) parent.findViewById(R.id.principle_name);
		mNumberOfPlanograms = (TextView) parent.findViewById(R.id.number_of_planograms);

		// 3 gives "3 " followed by planograms_name, 1 gives "1 " followed by planograms_name1, and
		// 0 or less hides the count view.
		if (principleAssetsAmount > 0) {
			mNumberOfPlanograms.setText(principleAssetsAmount + ((principleAssetsAmount > 1) ? " " + principleContext.getResources().getString(R.string.planograms_name) : " " + principleContext.getResources().getString(R.string.planograms_name1)));
		} else {
			mNumberOfPlanograms.setVisibility(View.GONE);
		}
		
		// The thumbnail is resized to the square image_branch_size and fitted inside it without
		// cropping; a null or empty thumbnail leaves the image view unchanged.
		if (principle.getThumbnail() != null && principle.getThumbnail().length() > 0) {
			Picasso.with(getContext())
            .load(principle.getThumbnail())
           .resizeDimen(R.dimen.image_branch_size, R.dimen.image_branch_size)
             .centerInside()
            .into(mImageView);
		}

		if (principle.getName() != null) {
			mPrincipleName.setText(principle.getName());
		}

	}

}
