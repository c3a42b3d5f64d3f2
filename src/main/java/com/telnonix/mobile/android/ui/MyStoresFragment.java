package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.ui.card.BranchCard;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.extra.staggeredgrid.internal.CardGridStaggeredArrayAdapter;
import it.gmariotti.cardslib.library.internal.Card;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used for store list fragment.
 *
 */
public class MyStoresFragment extends BaseListFragment {

	private static final String STATE_POSITION = "position";
	private static final String STATE_TOP = "top";
	private static final String TAG = LogUtils.makeLogTag(MyStoresFragment.class);

	private int storeCounter = 0;
	/**
	 * Listener interface for this fragment
	 */
	MyStoresFragmentListener mCallback;
	private int mListViewStatePosition;
	private int mListViewStateTop;
	/**
	 * While true, refreshContent skips queryBranches so pull-to-refresh cannot replace search
	 * results.
	 */
	public boolean searchRecord = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (MyStoresFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement MyStoresFragmentListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public interface MyStoresFragmentListener {
		public void onBranchItemClick(Branch b);
		public void onComplete();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_branches_list, container, false);

		// Scroll position comes from onSaveInstanceState; INVALID_POSITION means there is nothing
		// to restore.
		if (savedInstanceState != null) {
			mListViewStatePosition = savedInstanceState.getInt(STATE_POSITION, AdapterView.INVALID_POSITION);
			mListViewStateTop = savedInstanceState.getInt(STATE_TOP, 0);
		} else {
			mListViewStatePosition = AdapterView.INVALID_POSITION;
			mListViewStateTop = 0;
		}

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mSwipeRefreshLayout
		.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				searchRecord = false;
				refreshContent(true);
			}
		});
		searchRecord = false;
		refreshContent(true);
	}

	@Override
	public int getTitleResourceId() {
		int titleRes = getTitleResource();
		return (titleRes > 0 ? titleRes : R.string.title_my_stores_fragment);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Before the fragment is added, mListView may not exist, so nothing is saved.
		if (isAdded()) {
			int position = mListView.getFirstVisiblePosition();
			int top = 0;

			// The first child's top offset is kept so the partly scrolled row can be placed back
			// exactly, e.g. -40 px.
			View firstChild = mListView.getChildAt(0);
			if (firstChild != null) {
				top = firstChild.getTop();
			}

			outState.putInt(STATE_POSITION, position);
			outState.putInt(STATE_TOP, top);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Generic method to set up cards content
	 *
	 * @param content list of parse objects to be displayed in this list
	 */
	private void initCards(final List<Branch> content) {

		final ArrayList<Card> cards = new ArrayList<Card>();


		for (int i=0; i<content.size(); i++){
			Branch b = content.get(i);
			BranchCard branchCard = new BranchCard(getActivity());
			branchCard.setBranch(b);


			branchCard.setOnClickListener(mCardListener);
			cards.add(branchCard);
		}

		// Cards are built before this check, but an adapter is created only while an activity is
		// present.
		if (getActivity() != null) {

			// The first batch creates the adapter and animation wrapper; later batches are
			// appended, so each page adds to the list.
			if (mCardArrayAdapter == null) {
				mCardArrayAdapter = new CardGridStaggeredArrayAdapter(getActivity(), cards);

				AnimationAdapter animCardArrayAdapter = new ScaleInAnimationAdapter(mCardArrayAdapter);
				animCardArrayAdapter.setAbsListView(mListView);
				mListView.setExternalAdapter(animCardArrayAdapter, mCardArrayAdapter);
			} else {
				mCardArrayAdapter.addAll(cards);
				mCardArrayAdapter.notifyDataSetChanged();
			}
		}

	}

	public void doFinalSearchQuery(String query) {

		// Calls the parent refresh directly, because this class's override would run
		// queryBranches.
		super.refreshContent(true);

		searchRecord = true;

		Branch.findInBackground(query, false, true, new FindCallback<Branch>() {

			@Override
			public void done(List<Branch> list, ParseException e) {
				if (e != null) {
					LogUtils.LOGD(TAG, e.getLocalizedMessage());
					updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
				} else {
					useBranches(list);
				}
			}

		},getActivity());
	}

	/**
	 * This method creates the query and defining methods to execute in success / failure conditions
	 */
	public void queryBranches() {

		// The pin name is per user, so cached stores for one account are never read by another.
		final String mStoresPinName = "myStores" + ParseUser.getCurrentUser().getObjectId();

		//Check on pinning
		Branch.findInBackground(getActivity(), mStoresPinName, new FindCallback<Branch>() {

			@Override
			public void done(List<Branch> list, ParseException e) {

				if (e != null) {
					LogUtils.LOGD(TAG, e.getLocalizedMessage());
					updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
					mCallback.onComplete();
					mSwipeRefreshLayout.setRefreshing(false);
				} else if (list != null && list.size() > 0) {

					//Only want to increment store counter if there are actually some stores available
					storeCounter = storeCounter + 1;

					useBranches(list);

					// The cache is replaced only when online, so offline results never overwrite
					// the pinned copy.
					if(AppStatus.getInstance(getActivity()).isOnline()) {
						updateCache(mStoresPinName, list);
					}
				} else if (list != null) {
					useBranches(list);
				}

				if(storeCounter == 0) {
					updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
				}
			}
		}, getSkipAmount(), true, null);

	}

	/**
	 * Method to update pinned cache items based on latest query results
	 *
	 * @param pinname   name of pin category created to identify items
	 * @param branches  list of current user branches on server
	 */
	private void updateCache(String pinname, final List<Branch> branches) {
		// Pinning starts only after the unpin has finished, so old and new entries never overlap;
		// it runs even if the unpin failed.
		ParseObject.unpinAllInBackground(pinname, new DeleteCallback() {
			@Override
			public void done(ParseException e) {
				ParseObject.pinAllInBackground(pinname, branches);
			}
		});
	}

	/**
	 * Generic method that uses objects received from back end to be used in
	 * list objects.
	 *
	 * @param stores list of backend objects
	 */
	public void useBranches(List<Branch> stores) {

		mProgressStatus.setVisibility(View.GONE);

		if (stores.size() > 0) {
			// The skip amount goes up by 1 per non-empty batch, not by the number of stores, so
			// the next query relies on that unit.
			incrementSkipAmount(1);
			mBlankSlateView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			if (isAdded()) {
				initCards(stores);
			}
		} else if(mCardArrayAdapter == null) { //We only need to show blank slate if we have no content in our list
			mBlankSlateView.setVisibility(View.VISIBLE);
		} else if(mCardArrayAdapter.getCount() == 0) {
			mBlankSlateView.setVisibility(View.VISIBLE);
		}
		mCallback.onComplete();
		mSwipeRefreshLayout.setRefreshing(false);
		// The list scrolls back to the saved position, which is then cleared so it is used at most once.
		if ((mListViewStatePosition != AdapterView.INVALID_POSITION) && isAdded()) {
			mListView.setSelectionFromTop(mListViewStatePosition, mListViewStateTop);
			mListViewStatePosition = AdapterView.INVALID_POSITION;
		}
	}

	/**
	 * Method defining click listener functionality
	 */
	private final Card.OnCardClickListener mCardListener = new Card.OnCardClickListener() {

		@Override
		public void onClick(Card card, View view) {

			Branch store = ((BranchCard) card).getBranch();
			mCallback.onBranchItemClick(store);
		}
	};

	@Override
	public void refreshContent(boolean clearList){

		super.refreshContent(clearList);

		// A plain refresh queries stores only when not in search mode; doFinalSearchQuery sets
		// searchRecord to true.
		if(searchRecord == false)
		{
			queryBranches();
		}

	}
}
