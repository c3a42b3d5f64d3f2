/*
 * Shows a promotion with its name, the thumbnail of its product's principle, and a list of
 * branches built by ListPromotionByStoreAdapter, or a blank slate when there are no branches. A
 * click on a row reaches mListener, which reads the clicked view's Integer tag as an index into
 * branches and passes that Branch to the OnBranchClickListener set by the caller. setPromotion
 * must be called before setupInnerViewElements; branches may be null.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.adapter.ListPromotionByStoreAdapter;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Principle;
import com.telnonix.mobile.android.model.Product;
import com.telnonix.mobile.android.model.Promotion;
import com.telnonix.mobile.android.ui.CustomLinearLayout;

import java.util.List;

public class PromotionByStoreCard extends BaseCard {

	private Promotion promotion;
	private List<Branch> branches;
	
	protected TextView mPromotionName;

	protected ImageView mImageView;
	
	protected View mBlankSlateView;

	/**
	 * The interface that receives onClick messages.
	 */
	public interface OnBranchClickListener {
		public void onClick(View v, Branch branch);
	}
	
	private OnBranchClickListener branchClickListener;

	public void setBranchClickListener(OnBranchClickListener branchClickListener) {
		this.branchClickListener = branchClickListener;
	}


	public Promotion getPromotion() {
		return promotion;
	}

	public void setPromotion(Promotion promotion) {
		this.promotion = promotion;
	}


	public List<Branch> getBranches() {
		return branches;
	}

	public void setBranches(List<Branch> branches) {
		this.branches = branches;
	}
	
	public PromotionByStoreCard(Context context) {
		this(context, R.layout.promotion_by_store_card_inner_detail);
	}

	public PromotionByStoreCard(Context context, int innerLayout) {
		super(context, innerLayout);
		init();
	}
	
	private void init() {

	}
	


	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		
		// The list is found under view, while the other widgets are found under parent.
		CustomLinearLayout list = (CustomLinearLayout) view.findViewById(R.id.promotions_main_inner_list);
		list.setListener(mListener);
		// Rows and the adapter from an earlier binding are cleared before the branches are applied
		// again.
		list.removeAllViews();
		list.setAdapter(null);

		mImageView = (ImageView) parent.findViewById(R.id.principle_image);
		mPromotionName = (TextView) parent.findViewById(R.id.promotion_name);
		mBlankSlateView = parent.findViewById(R.id.blank_slate_view);
		
		mPromotionName.setText(promotion.getName());
		
		// Each missing link in the chain from product to principle to thumbnail yields null, and
		// then no image is loaded.
		Product product = (promotion.getProduct() != null)?promotion.getProduct():null;
		
		Principle principle = (product != null)?((product.getPrinciple() != null)?product.getPrinciple():null):null;
		
		String thumbnail = (principle != null)?(principle.getThumbnail()!=null?principle.getThumbnail():null):null;
		if (thumbnail != null && thumbnail.length() > 0) {
			 Picasso.with(getContext())
             .load(thumbnail)
             .resizeDimen(R.dimen.image_branch_size, R.dimen.image_branch_size)
             .centerInside()
             .into(mImageView);
		}
		
		if (branches != null && branches.size() > 0) {
			
			
			 //Setup the adapter with data needed.
			ListPromotionByStoreAdapter mAdapter = new ListPromotionByStoreAdapter(super.getContext(), branches);
			// The adapter receives the promotion as well as the branch list.
			mAdapter.setPromotion(promotion);
			list.setAdapter(mAdapter);
			mBlankSlateView.setVisibility(View.GONE);
			
			
		} else {
			// The empty case shows the blank slate; the case with branches hides it.
			mBlankSlateView.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * The clicked view's tag must be a non-null Integer within the bounds of branches.
	 */
	private final View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// When no listener has been set, clicks are ignored.
			if (branchClickListener != null) {
				int tag = (Integer) v.getTag();
				branchClickListener.onClick(v, branches.get(tag));
			}
		}
	};

}
