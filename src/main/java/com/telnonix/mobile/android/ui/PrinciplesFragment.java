/*
 * Shows the current user's principles as a staggered grid of cards, each labelled with how many
 * assets point at it. Every load is two queries: a page of principles, then a PrincipleAsset query
 * built from that page, which reads from a local pin when offline. Only principles with at least
 * one asset are shown. While online, those principles and the assets are pinned under names built
 * from the user and agency object ids; the first write replaces the old pins and later writes
 * append, as tracked by isFirstQuery. Completion goes to the hosting activity through onComplete,
 * and a saved scroll position is applied once after a paged load.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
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
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Agency;
import com.telnonix.mobile.android.model.Principle;
import com.telnonix.mobile.android.model.PrincipleAsset;
import com.telnonix.mobile.android.ui.card.PrincipleCard;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.extra.staggeredgrid.internal.CardGridStaggeredArrayAdapter;
import it.gmariotti.cardslib.library.internal.Card;

import java.util.ArrayList;
import java.util.List;

public class PrinciplesFragment extends BaseListFragment {
	private static final String TAG = LogUtils.makeLogTag(PrinciplesFragment.class);

	private final static String STATE_POSITION = "position";
	private final static String STATE_TOP = "top";

	/**
	 * Set in onAttach; both query chains report completion and card clicks through it.
	 */
	PrinciplesFragmentListener mCallback;

	/**
	 * List position to scroll to after the next paged load, or INVALID_POSITION when none is
	 * pending.
	 */
	private int mListViewStatePosition;
	/**
	 * Saved alongside the position and read back in onCreateView; the restore in refreshContent
	 * uses setSelection, which does not take this offset.
	 */
	private int mListViewStateTop;

    /**
     * True until the first online result after creation or a refresh is cached. Only that first
     * write clears the old pins, so later pages append to the cache instead of replacing it.
     */
    private boolean isFirstQuery;

	public PrinciplesFragment() {
	}

	public interface PrinciplesFragmentListener {
		void onComplete();
		void onPrincipleItemClick(Principle principle);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity must implement the listener; a failed cast is rethrown with a
			// message naming the activity, so a wrong host fails at attach time.
			mCallback = (PrinciplesFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement PrinciplesFragmentListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // A new fragment starts with the replacing cache write pending.
        isFirstQuery = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_principles_list, container, false);

		TextView txtTile = (TextView)root.findViewById(R.id.title_name);
        TextView txtMessage = (TextView)root.findViewById(R.id.message_name);

        // Rewrites the blank-slate texts from the planograms_name string; with a name N they read
        // "No N's" and "When you have N's, you'll see them here".
        txtTile.setText("No " + getString(R.string.planograms_name) + "'s");
        txtMessage.setText("When you have " + getString(R.string.planograms_name) + "'s, you'll see them here");

		// Only the values are restored here; the scroll itself waits until a load has put cards in
		// the list.
		if (savedInstanceState != null) {
			mListViewStatePosition = savedInstanceState.getInt(STATE_POSITION, ListView.INVALID_POSITION);
			mListViewStateTop = savedInstanceState.getInt(STATE_TOP, 0);
		} else {
			mListViewStatePosition = ListView.INVALID_POSITION;
			mListViewStateTop = 0;
		}

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Pull-to-refresh and the first load both use refreshContent(true), which also resets
		// isFirstQuery.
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
		// A positive title resource from the base class wins; zero or less falls back to the
		// planograms title.
		return getTitleResource() > 0 ? getTitleResource() : R.string.title_planograms_fragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the first visible position and its child's top offset, for example 8 and -30 for
		// item 8 scrolled 30 pixels up; skipped while detached.
		if (isAdded()) {
			View view = mListView.getChildAt(0);
			int top = (view == null) ? 0 : view.getTop();
			int index = mListView.getFirstVisiblePosition();
			outState.putInt(STATE_POSITION, index);
			outState.putInt(STATE_TOP, top);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Cards built by initCards are all PrincipleCards with this listener, so the cast holds and a
	 * tap passes that card's principle to the activity.
	 */
	private final Card.OnCardClickListener mCardListener = new Card.OnCardClickListener() {
		@Override
		public void onClick(Card card, View view) {
			mCallback.onPrincipleItemClick(((PrincipleCard) card).getPrinciple());
		}
	};

	/**
	 * Builds one card per principle and sets its asset count by matching each asset's principle
	 * object id, which scans all assets for every principle. For example, principles A and B with
	 * assets pointing at A, A and B get counts 2 and 1. The first call creates the adapter behind
	 * a ScaleInAnimationAdapter; later calls append, so pages accumulate.
	 */
	private void initCards(List<Principle> principles, List<PrincipleAsset> principleAssets) {
        ArrayList<Card> cards = new ArrayList<Card>();

        for (Principle principle : principles) {
            int principleAssetCount = 0;
            PrincipleCard card = new PrincipleCard(getActivity());

            card.setPrinciple(principle);

            for (PrincipleAsset principleAsset : principleAssets) {
                if (principleAsset.getPrinciple().getObjectId().equals(principle.getObjectId())) {
                    principleAssetCount++;
                }
            }

            card.setPrincipleAssetsAmount(principleAssetCount);
            card.setOnClickListener(mCardListener);

            cards.add(card);
        }

        if (getActivity() != null) {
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

		// An empty batch shows the blank slate only when no earlier page added cards.
		if (cards.isEmpty() && (mCardArrayAdapter == null || mCardArrayAdapter.getCount() == 0)) {
			updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
		} else {
			// Any card on screen, new or from an earlier page, shows the list instead.
			updateViewVisibility(View.GONE, View.GONE, View.VISIBLE);
		}
	}

	@Override
	public void refreshContent(boolean clearList) {
        super.refreshContent(clearList);
        // Only a clearing refresh reopens the replacing cache write; loading further pages with
        // clearList false keeps appending to the pins.
        if (clearList) {
            isFirstQuery = true;
        }

        final ParseUser user = ParseUser.getCurrentUser();
        final Agency agency = (Agency) user.get("agency");
        // Needs a logged-in user with an Agency; both pin names join the user and agency object
        // ids, so each pair has its own cache.
        final String pinName = "principles" + user.getObjectId() + agency.getObjectId();

        FindCallback<Principle> findCallback =
                new FindCallback<Principle>() {

                    @Override
                    public void done(final List<Principle> principles, ParseException e) {
                        if (e != null) {
                            // There was an error
                            LogUtils.LOGD(TAG, e.getLocalizedMessage());
                            updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                            mCallback.onComplete();
                            mSwipeRefreshLayout.setRefreshing(false);
                            return;
                        }

                        // The skip count moves on as soon as a non-empty page arrives, before its
                        // assets are loaded.
                        if (principles.size() > 0) {
                            incrementSkipAmount(1); // Increment the number I should skip
                        }

                        // The asset query is built and run even for an empty page; the empty
                        // branch in its callback then decides on the blank slate.
                        ParseQuery<PrincipleAsset> query = PrincipleAsset.createQueryByPrinciples(principles);

                        final String assetPinName = "principleAssets" + user.getObjectId() + agency.getObjectId();

                        // Offline, assets are read from the local pin that updateCache writes,
                        // instead of from the server.
                        if (!AppStatus.getInstance(getActivity()).isOnline()) {
                            query.fromPin(assetPinName);
                        }

                        // The asset callback checks its exception before principleAssets is iterated.
                        PrincipleAsset.findInBackground(new FindCallback<PrincipleAsset>() {
                            @Override
                            public void done(List<PrincipleAsset> principleAssets, ParseException e) {
                                if (e != null) {
                                    handleAssetQueryError(e);
                                    return;
                                }
                                if (principles.size() > 0) {
                                    ArrayList<Principle> tempPrinciples = new ArrayList<Principle>();

                                    // Keeps each principle that has at least one asset, in page
                                    // order; break stops at the first match so a principle with
                                    // several assets is added once. For example, page A, B, C with
                                    // assets for A, A, C gives A, C.
                                    for (Principle principle : principles) {
                                        for (PrincipleAsset principleAsset : principleAssets) {
                                            if (principleAsset.getPrinciple().getObjectId().equals(principle.getObjectId())) {
                                                tempPrinciples.add(principle);
                                                break;
                                            }
                                        }
                                    }

                                    // Cache and cards are touched only while attached, since both
                                    // use the activity; pinning also requires being online.
                                    if (isAdded()) {
                                        if (AppStatus.getInstance(getActivity()).isOnline()) {
                                            updateCache(pinName, assetPinName, tempPrinciples, principleAssets);
                                        }

                                        initCards(tempPrinciples, principleAssets);
                                    }

                                } else if (mCardArrayAdapter == null) {
                                    updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                                } else if (mCardArrayAdapter.getCount() == 0) {
                                    updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                                }

                                mCallback.onComplete();

                                if (mSwipeRefreshLayout.isRefreshing()) {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }

                                // Applied after the cards are in the list so the saved position
                                // exists; the reset keeps later pages from scrolling back.
                                if (mListViewStatePosition != ListView.INVALID_POSITION && isAdded()) {
                                    mListView.setSelection(mListViewStatePosition);
                                    mListViewStatePosition = ListView.INVALID_POSITION;
                                }

                            }
                        }, query);
                    }
                };

        // Fetches the page after getSkipAmount() using the principles pin name; the callback above
        // then chains the asset query.
        Principle.findInBackground(getActivity(), pinName, findCallback, getSkipAmount());
    }

	/**
	 * On the first online write since creation or a clearing refresh, each pin is unpinned and
	 * then re-pinned in its own callback. The principle and asset pins are thus replaced
	 * independently and may finish in either order, and each pin step runs whatever exception its
	 * unpin reports. Later writes pin straight onto the same names, adding the new page to what is
	 * cached.
	 */
	private void updateCache(final String pinName, final String assetPinName, final List<Principle> principles, final List<PrincipleAsset> assets) {
		if (isFirstQuery) {
			isFirstQuery = false;

			DeleteCallback deleteCallback = new DeleteCallback() {
				public void done(ParseException e) {
					ParseObject.pinAllInBackground(pinName, principles);
				}
			};

			ParseObject.unpinAllInBackground(pinName, deleteCallback);

			DeleteCallback deleteCallbackNew = new DeleteCallback() {
				public void done(ParseException e) {
					ParseObject.pinAllInBackground(assetPinName, assets);
				}
			};

			ParseObject.unpinAllInBackground(assetPinName, deleteCallbackNew);
		} else {
			ParseObject.pinAllInBackground(pinName, principles);
			ParseObject.pinAllInBackground(assetPinName, assets);
		}
	}

	/**
	 * An asset query failure keeps cards from earlier pages visible and shows the blank slate only
	 * when none exist, then ends the load the way a success does.
	 */
	private void handleAssetQueryError(ParseException e) {
		LogUtils.LOGD(TAG, e.getLocalizedMessage());
		if (mCardArrayAdapter == null || mCardArrayAdapter.getCount() == 0) {
			updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
		}
		mCallback.onComplete();
		if (mSwipeRefreshLayout.isRefreshing()) {
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Searches by text in place of paging. It calls the base refreshContent directly, skipping
	 * this class's override, so isFirstQuery is not reset here; an online search result replaces
	 * the pins only if no write has happened since the last clearing refresh.
	 */
	public void doFinalSearchQuery(String searchText) {
		super.refreshContent(true);

        final ParseUser user = ParseUser.getCurrentUser();
        final Agency agency = (Agency) user.get("agency");
        final String pinName = "principles" + user.getObjectId() + agency.getObjectId();

        FindCallback<Principle> findCallback =
                new FindCallback<Principle>() {

                    @Override
                    public void done(final List<Principle> principles, ParseException e) {
                        if (e != null) {
                            // There was an error
                            LogUtils.LOGD(TAG, e.getLocalizedMessage());
                            updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                            return;
                        }

                        if (principles.size() > 0) {
                            incrementSkipAmount(1); // Increment the number I should skip
                        }

                        // The asset step below matches refreshContent's: filter to principles with
                        // assets, cache while online and attached, then add cards.
                        ParseQuery<PrincipleAsset> query = PrincipleAsset.createQueryByPrinciples(principles);

                        final String assetPinName = "principleAssets" + user.getObjectId() + agency.getObjectId();

                        if (!AppStatus.getInstance(getActivity()).isOnline()) {
                            query.fromPin(assetPinName);
                        }

                        PrincipleAsset.findInBackground(new FindCallback<PrincipleAsset>() {
                            @Override
                            public void done(List<PrincipleAsset> principleAssets, ParseException e) {
                                if (e != null) {
                                    handleAssetQueryError(e);
                                    return;
                                }
                                if (principles.size() > 0) {
                                    ArrayList<Principle> tempPrinciples = new ArrayList<Principle>();

                                    for (Principle principle : principles) {
                                        for (PrincipleAsset principleAsset : principleAssets) {
                                            if (principleAsset.getPrinciple().getObjectId().equals(principle.getObjectId())) {
                                                tempPrinciples.add(principle);
                                                break;
                                            }
                                        }
                                    }

                                    if (isAdded()) {
                                        if (AppStatus.getInstance(getActivity()).isOnline()) {
                                            updateCache(pinName, assetPinName, tempPrinciples, principleAssets);
                                        }

                                        initCards(tempPrinciples, principleAssets);
                                    }

                                } else if (mCardArrayAdapter == null) {
                                    updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                                } else if (mCardArrayAdapter.getCount() == 0) {
                                    updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                                }

                                mCallback.onComplete();

                                if (mSwipeRefreshLayout.isRefreshing()) {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }

                                // The pending scroll position is dropped here without scrolling.
                                if (mListViewStatePosition != ListView.INVALID_POSITION && isAdded()) {
                                    mListViewStatePosition = ListView.INVALID_POSITION;
                                }

                            }
                        }, query);

                    }
                };

        // The search goes through findPrincipleInBackground with the text and activity; no skip
        // amount is passed.
        Principle.findPrincipleInBackground(searchText, findCallback, getActivity());
	}
}
