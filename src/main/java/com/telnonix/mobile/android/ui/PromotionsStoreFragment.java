/*
 * Lists the promotions of one branch, and shows a blank-slate panel when the branch has none. The
 * branch must be given through setBranch before the view is built. onActivityCreated binds the
 * views and the row click handler, then runs loadPromotion, and onResume runs it again with the
 * progress bar shown. Offline, the query reads from a local pin keyed by the current user and
 * branch. Online, each non-empty result replaces that pin, so the last fetched list can be shown
 * offline.
 */
package com.telnonix.mobile.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.adapter.ListStoresByPromotionAdapter;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Promotion;
import com.telnonix.mobile.android.ui.phone.PromotionDetailActivity;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.List;

public class PromotionsStoreFragment extends BaseFragment {

	/**
	 * Attribute model TAG for LOGD
	 */
	private static final String TAG = LogUtils.makeLogTag(PromotionsStoreFragment.class);


	public Context mContext;

	/**
	 * Branch whose promotions are listed; while it is null, loadPromotion does nothing.
	 */
	public Branch mBranch;

	//lists that will be associaated with this fragment
	public ListView mPromotionListView;
	/**
	 * Backing list for the adapter, replaced by each successful query; the click handler indexes
	 * it by row position.
	 */
	public List<Promotion> mPromotionList;
	public TextView mNoPromotionMessage;
	public TextView mNoPromotionTitle;

	public LinearLayout mLineProgress;
	public LinearLayout mLineNoContent;
	public LinearLayout mLineContent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_promotions_store_fragment, container, false);

		return  mView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getContext();

		//we get the listViews and elements in the definited view
		mPromotionListView = (ListView) getView().findViewById(R.id.promotionList);
		mLineProgress = (LinearLayout) getView().findViewById(R.id.progress_status);
		mLineNoContent = (LinearLayout) getView().findViewById(R.id.blank_slate_view);
		mLineContent = (LinearLayout) getView().findViewById(R.id.mainContent);
		mNoPromotionMessage = (TextView) getView().findViewById(R.id.message_name);
		mNoPromotionTitle = (TextView) getView().findViewById(R.id.title_name);
		mNoPromotionTitle.setText("No " + getString(R.string.title_tab_promotions).toLowerCase() + " for this store");
		mNoPromotionMessage.setText("When you have " + getString(R.string.title_tab_promotions).toLowerCase() + " for this store, you'll see them here");

		mPromotionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter is built from this same list, so the row position maps directly to
				// the promotion.
				Promotion promotion = mPromotionList.get(position);
				Intent detailIntent = new Intent(getActivity(),PromotionDetailActivity.class);
				detailIntent.setData(promotion.getUri());
				detailIntent.putExtra("branch",mBranch.getUri().toString());
				startActivity(detailIntent);
			}
		});

		loadPromotion();
	}

	public void loadPromotion(){
		if (mBranch != null) {
			ParseQuery<Promotion> query = Promotion.createQueryByBranch(mBranch);
			// For example, user "u1" and branch "b7" give "PromotionsStoreu1b7", so each user and
			// branch pair keeps its own cached set.
			final String pinName = "PromotionsStore" + ParseUser.getCurrentUser().getObjectId() + mBranch.getObjectId();

			// Offline, the query is pointed at the local pin instead of the network.
			if (!AppStatus.getInstance(getActivity()).isOnline()) {
				query.fromPin(pinName);
			}

			Promotion.findInBackground(new FindCallback<Promotion>() {
				@Override
				public void done(List<Promotion> objects, ParseException e) {
					// The progress bar is hidden on every outcome, including errors.
					mLineProgress.setVisibility(View.GONE);
					LogUtils.LOGD(TAG, "First line of promotion callback");
					if (e != null) {
						LogUtils.LOGD(TAG, e.getLocalizedMessage());
						showAlertDialog(e.getLocalizedMessage(), getActivity());
					} else {
						mPromotionList = objects;
						if (mPromotionList != null && mPromotionList.size() > 0) {
							// Only online results are re-pinned, because an offline result was
							// read from that pin.
							if (AppStatus.getInstance(mContext).isOnline()) {
								updatePromotionCache(pinName,mPromotionList);
							}

							if(mContext != null){
								mLineContent.setVisibility(View.VISIBLE);
								ListStoresByPromotionAdapter mAdapter = new ListStoresByPromotionAdapter(mContext, mPromotionList);
								mAdapter.setBranch(mBranch);
								mPromotionListView.setAdapter(mAdapter);
							}
						} else {
							// A null or empty result clears the adapter and switches to the
							// blank-slate panel.
							mLineContent.setVisibility(View.GONE);
							mPromotionListView.setAdapter(null);
							mLineNoContent.setVisibility(View.VISIBLE);
						}

					}
				}

			},query);
		}
	}

	/**
	 * Unpins the old set first and pins the new list in the unpin callback, so promotions no
	 * longer returned drop out of the cache; pinning runs even when unpinning reports an error,
	 * because the exception is not checked.
	 */
	private void updatePromotionCache(final String pinName, final List<Promotion> promotions) {
		ParseObject.unpinAllInBackground(pinName,
				new DeleteCallback() {
					@Override
					public void done(ParseException e) {
						ParseObject.pinAllInBackground(pinName, promotions);
					}
				});
	}

	@Override
	public int getTitleResourceId() {
		return R.string.title_store_view;
	}

	public void setBranch(Branch branch) {
		this.mBranch = branch;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The views used here are bound in onActivityCreated, so the reload only runs once the
		// fragment has a view.
		if (isAdded() && getView() != null) {
			mLineProgress.setVisibility(View.VISIBLE);
			loadPromotion();
		}
	}
}
