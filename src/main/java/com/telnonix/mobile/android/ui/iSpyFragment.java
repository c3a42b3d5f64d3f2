/*
 * Shows iSpy records as a staggered grid of cards, loading them from Parse in the background and
 * pinning them to the local datastore. onActivityCreated hooks up swipe-to-refresh and starts the
 * first load through refreshContent, which calls fetchISpyList; that first resolves the Principle
 * when principleId is set, then findISpyInBackground queries with a per-user pin name and the
 * current skip amount. Results go to initCards, which builds the adapter on the first load and
 * appends on later ones. The host activity must implement OniSpyRefreshCompleteListener to hear
 * when a load ends and when a card is tapped. A scroll position saved in onSaveInstanceState is
 * applied after the next successful load, then cleared.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Principle;
import com.telnonix.mobile.android.model.iSpy;
import com.telnonix.mobile.android.ui.card.CardImageThumbnailiSpy;
import com.telnonix.mobile.android.ui.card.iSpyCard;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.extra.staggeredgrid.internal.CardGridStaggeredArrayAdapter;
import it.gmariotti.cardslib.library.internal.Card;

import java.util.ArrayList;
import java.util.List;

public class iSpyFragment extends BaseListFragment {

	private static final String STATE_POSITION = "position";
	private static final String STATE_TOP = "top";

	private String principleId;
	private Principle mPrinciple;
	private int mListViewStatePosition;
	private int mListViewStateTop;
	/**
	 * Starts true in onCreate and turns false after the first cache write, so only that write
	 * replaces the pin group and later writes add to it.
	 */
	private boolean isFirstCache;
	private Context mContext;

	private static final String TAG = LogUtils.makeLogTag(iSpyFragment.class);

	public void setCallback(StoreTabPageFragment.OnStoreTabClickListener callback) {
		mStoreTabListener = callback;
	}

	public String getPrincipleId() {
		return principleId;
	}

	public void setPrincipleId(String principleId) {
		this.principleId = principleId;
	}

	/**
	 * onComplete is called at the end of every load, on error or success, and oniSpyItemClick when
	 * a card is tapped.
	 */
	public interface OniSpyRefreshCompleteListener {

		public void onComplete();

		public void oniSpyItemClick(iSpy ispy);

	}

	OniSpyRefreshCompleteListener mCallback;
	public StoreTabPageFragment.OnStoreTabClickListener mStoreTabListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// make sure activity implements listener interface
		try {
			// The cast runs at attach time, so a host without the interface fails here rather than
			// at the first callback, and later code uses mCallback unchecked.
			mCallback = (OniSpyRefreshCompleteListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OniSpyRefreshCompleteListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate rather than onCreateView, so recreating the view alone does not make the
		// next online load replace the pin group again.
		isFirstCache = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_ispy_list, container, false);

		TextView txtTile = ((TextView) root.findViewById(R.id.title_name));
		TextView txtMessage = ((TextView) root.findViewById(R.id.message_name));
		txtTile.setText("No " + getString(R.string.iSpy_name) + "'s");
		txtMessage.setText("When you have " + getString(R.string.iSpy_name)
				+ "'s, you'll see them here");
		// INVALID_POSITION means there is no saved scroll position to restore.
		if (savedInstanceState != null) {
			// Restore last state for checked position.
			mListViewStatePosition = savedInstanceState.getInt(STATE_POSITION, ListView.INVALID_POSITION);
			mListViewStateTop = savedInstanceState.getInt(STATE_TOP, 0);
		} else {
			mListViewStatePosition = ListView.INVALID_POSITION;
			mListViewStateTop = 0;
		}
		// Kept for building thumbnails in initCards.
		mContext = getActivity();
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshContent(true);
			}
		});

		refreshContent(true);
	}

	@Override
	public int getTitleResourceId() {
		return R.string.title_ispy_fragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save the current listview scroll state.
		if (isAdded()) {
			// The first child's top offset lets the restore land on the same pixel position, not
			// only the same row; with no children it falls back to 0.
			View v = mListView.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();

			outState.putInt(STATE_POSITION, mListView.getFirstVisiblePosition());
			outState.putInt(STATE_TOP, top);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Builds one iSpyCard with an image thumbnail per record. The first call creates the adapter,
	 * wraps it for a scale-in animation and hands both to the list; later calls append to the same
	 * adapter, so successive pages accumulate. If the activity is gone the built cards are
	 * dropped.
	 */
	private void initCards(List<iSpy> iSpies) {

		// Init an array of Cards
		ArrayList<Card> cards = new ArrayList<Card>();
		for (int i = 0; i < iSpies.size(); i++) {

			iSpy ispy = iSpies.get(i);

			// Create a Card
			CardImageThumbnailiSpy ispyThumb = new CardImageThumbnailiSpy(
					mContext);
			ispyThumb.setIspy(ispy);
			ispyThumb.setExternalUsage(true);
			iSpyCard ispyCard = new iSpyCard(getActivity());
			ispyCard.setiSpy(ispy);
			ispyCard.addCardThumbnail(ispyThumb);
			ispyCard.setOnClickListener(mCardListener);

			cards.add(ispyCard);
		}

		// Set the adapter
		if (getActivity() != null) {
			if (mCardArrayAdapter == null) {
				mCardArrayAdapter = new CardGridStaggeredArrayAdapter(
						getActivity(), cards);
				AnimationAdapter animCardArrayAdapter = new ScaleInAnimationAdapter(
						mCardArrayAdapter);

				animCardArrayAdapter.setAbsListView(mListView);
				mListView.setExternalAdapter(animCardArrayAdapter,
						mCardArrayAdapter);
			} else {
				mCardArrayAdapter.addAll(cards);
				mCardArrayAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void refreshContent(boolean clearList) {
		super.refreshContent(clearList);
		// This overload passes false for useNetwork; the two-argument overload lets the caller
		// choose.
		fetchISpyList(false);
	}

	@Override
	public void refreshContent(boolean clearList, boolean useNetwork) {
		super.refreshContent(clearList);
		fetchISpyList(useNetwork);
	}

	private final Card.OnCardClickListener mCardListener = new Card.OnCardClickListener() {
		@Override
		public void onClick(Card card, View view) {
			// The cast holds because initCards attaches this listener only to iSpyCard instances.
			mCallback.oniSpyItemClick(((iSpyCard) card).getiSpy());
		}
	};

	private void fetchISpyList(final boolean useNetwork) {
		// Without a principleId no Principle is fetched, and null is passed to the iSpy query.
		if (principleId != null) {
			Principle.getInBackground(getActivity(), principleId,
					new GetCallback<Principle>() {
						@Override
						public void done(Principle principle, ParseException e) {
							if (e != null) {
								// There was an error.
								LogUtils.LOGD(TAG, e.getLocalizedMessage());
								updateViewVisibility(View.GONE, View.VISIBLE,
										View.GONE);
								mCallback.onComplete();
								mSwipeRefreshLayout.setRefreshing(false);
							} else {
								// The pinned Principle is refreshed only while online; the iSpy
								// query runs either way.
								if (AppStatus.getInstance(getActivity())
										.isOnline()) {
									// Re-cache the Principle while online.
									updatePrincipleCache(principle);
								}

								// Query the iSpy's for this principle
								findISpyInBackground(principle, useNetwork);
							}
						}
					});
		} else {
			findISpyInBackground(null, useNetwork);
		}
	}

	private void updatePrincipleCache(final Principle principle) {
		// Replace the pinned copy once the old one is unpinned
		principle.unpinInBackground(new DeleteCallback() {
			@Override
			public void done(ParseException e) {
				principle.pinInBackground();
			}
		});
	}

	private void findISpyInBackground(final Principle principle,
			boolean useNetwork) {
		// One pin group per signed-in user, for example objectId "abc" gives "iSpies" followed by
		// "abc".
		final String pinName = "iSpies"
				+ ParseUser.getCurrentUser().getObjectId();

		iSpy.findInBackground(getActivity(), pinName,
				new FindCallback<iSpy>() {
					@Override
					public void done(List<iSpy> iSpies, ParseException e) {
						if (e != null) {
							LogUtils.LOGD(TAG, e.getLocalizedMessage());
							updateViewVisibility(View.GONE, View.VISIBLE,
									View.GONE);
							mCallback.onComplete();
							mSwipeRefreshLayout.setRefreshing(false);
						} else {
							// Hide the progress circle.
							mProgressStatus.setVisibility(View.GONE);
							if (iSpies.size() > 0) {

								if (AppStatus.getInstance(getActivity())
										.isOnline()) {
									updateCache(pinName, iSpies);
								}

								// Moves the skip amount forward by one step, so the next query
								// passes a larger getSkipAmount and fetches further on.
								incrementSkipAmount(1);
								mBlankSlateView.setVisibility(View.GONE);
								mListView.setVisibility(View.VISIBLE);
								if (isAdded())
									initCards(iSpies);
							} else {
								// An empty result shows the blank slate only when no cards have
								// been loaded yet; an empty later page keeps the existing list on
								// screen.
								if (mCardArrayAdapter == null) {
									mBlankSlateView
											.setVisibility(View.VISIBLE);
								} else {
									if (mCardArrayAdapter.getCount() == 0) {
										mBlankSlateView
												.setVisibility(View.VISIBLE);
									}
								}
							}
							mCallback.onComplete();

							// Checked first so a load not started by a swipe leaves the indicator
							// alone.
							if (mSwipeRefreshLayout.isRefreshing()) {
								mSwipeRefreshLayout.setRefreshing(false);
							}
							// Clear the saved list position
							if (mListViewStatePosition != ListView.INVALID_POSITION && isAdded()) {
								// Applied once after data is present, then reset so later page
								// loads do not jump back to the saved position.
								mListView.setSelectionFromTop(mListViewStatePosition,
										mListViewStateTop);
								mListViewStatePosition = ListView.INVALID_POSITION;
							}
						}
					}
				}, principle, getSkipAmount(), useNetwork);
	}

	private void updateCache(final String pinName, final List<iSpy> iSpies) {
		// The first write unpins the whole group and re-pins this list only after the unpin
		// completes, which drops stale records; later writes just add their page to the group.
		if (isFirstCache) {
			ParseObject.unpinAllInBackground(pinName, new DeleteCallback() {
				@Override
				public void done(ParseException e) {
					ParseObject.pinAllInBackground(pinName, iSpies);
				}
			});
			isFirstCache = false;
		} else {
			ParseObject.pinAllInBackground(pinName, iSpies);
		}

	}
}
