/*
 * Lists the files and links attached to one Principle as cards in a staggered grid, loading 50 at
 * a time. onActivityCreated wires swipe-to-refresh and starts refreshContent. refreshContent loads
 * the Principle named by the activity intent's data, queries its assets (from a local pin when
 * offline), caches them through updateCache when online, and appends cards through initCards.
 * Tapping a card opens images in a photo viewer, MP4 links in a video player, and other files
 * through a generic view intent chosen by MIME type. The host activity must implement the nested
 * listener, which is called at the end of every refresh, whether it worked or failed. The scroll
 * position saved in onSaveInstanceState is restored once, after the first load that follows.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Principle;
import com.telnonix.mobile.android.model.PrincipleAsset;
import com.telnonix.mobile.android.ui.card.PrincipleAssetCard;
import com.telnonix.mobile.android.ui.phone.PhotoViewActivity;
import com.telnonix.mobile.android.ui.phone.VideoPlayerActivity;
import com.telnonix.mobile.android.util.FileUtils;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.extra.staggeredgrid.internal.CardGridStaggeredArrayAdapter;
import it.gmariotti.cardslib.library.internal.Card;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment displays a list of all asset items for a given Principle
 *
 */
public class PrincipleAssetsFragment extends BaseListFragment {

    /** Tag for logging purposes */
    private static final String TAG = LogUtils.makeLogTag(PrincipleAssetsFragment.class);
    
    /**
     * True from onCreate until the first online page with results, which clears the old pins
     * before pinning new ones.
     */
    private boolean isFirstQuery;
    /** Maintain scroll state */
    private int mListViewStatePosition;
    /** Default scroll from top */
    private int mListViewStateTop;
    /**
     * Bundle keys for the saved first visible position and its top offset.
     */
    private static final String STATE_POSITION = "position";
    private static final String STATE_TOP = "top";
    
    /** For Searching Assets */
    public boolean searchRecord = false;
    
    /** Container Activity must implement this interface */
    public interface OnPrincipleAssetsRefreshCompleteListener {
        /**
         * Called once at the end of each refreshContent, on success and on both error paths.
         */
        public void onComplete();
    }
    /**
     * Set in onAttach; refreshContent calls it without a null check, so the fragment must be
     * attached first.
     */
    OnPrincipleAssetsRefreshCompleteListener mCallback;
    
    private Activity activity;
    
    /**
     * Prefers the stored file (getFile) over the plain URL (getFileUrl), and compares file types
     * in upper case. A type such as "png" or "Jpg" opens PhotoViewActivity. An asset with neither
     * a file nor a URL does nothing when tapped.
     */
    private final Card.OnCardClickListener mCardListener  = new Card.OnCardClickListener() {
        
        @Override
        public void onClick(Card card, View view) {
            PrincipleAsset asset = ((PrincipleAssetCard)card).getPrincipleAsset();
            
            // The file branch has no MP4 case, so a stored MP4 file goes through the MIME lookup
            // and a generic viewer.
            if (asset.getFile() != null) {
                if (asset.getFileType() != null) {
                    LogUtils.LOGD(TAG, asset.getFileType().toString());
                    if (asset.getFileType().toUpperCase().equals("JPEG") || asset.getFileType().toUpperCase().equals("JPG") || asset.getFileType().toUpperCase().equals("PNG")) {
                        // image, open in picture activity
                        Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                        intent.setData(Uri.parse(asset.getFile().getUrl()));
                        startActivity(intent);
                    } else {
                        // asset is different format
                        String mimeType = FileUtils.getMimeType(asset.getFile().getUrl());
                        // If no MIME type is found for the URL, the tap is ignored after the type
                        // check.
                        if (mimeType != null) {
                            LogUtils.LOGD(TAG, mimeType);
                            openIntent(asset.getFile().getUrl(), mimeType);
                        }
                    }
                } else {
                    String mimeType = FileUtils.getMimeType(asset.getFile().getUrl());
                    if (mimeType != null) {
                        LogUtils.LOGD(TAG, mimeType);
                        openIntent(asset.getFile().getUrl(), mimeType);
                    }
                }
            } else if (asset.getFileUrl() != null) {
                if (asset.getFileType() != null) {
                    if (asset.getFileType().toUpperCase().equals("JPEG") || asset.getFileType().toUpperCase().equals("JPG") || asset.getFileType().toUpperCase().equals("PNG")) {
                        // image, open in picture activity
                        Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                        intent.setData(Uri.parse(asset.getFileUrl()));
                        startActivity(intent);
                    } else if (asset.getFileType().toUpperCase().equals("MP4")) {
                        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                        intent.setData(Uri.parse(asset.getFileUrl()));
                        startActivity(intent);
                        // a video, open in the video player activity
                    } else {
                        // asset is different format
                        String mimeType = FileUtils.getMimeType(asset.getFileUrl());
                        if (mimeType != null) {
                            LogUtils.LOGD(TAG, mimeType);
                            openIntent(asset.getFileUrl(), mimeType);
                        }
                    }
                } else {
                    String mimeType = FileUtils.getMimeType(asset.getFileUrl());
                    if (mimeType != null) {
                        LogUtils.LOGD(TAG, mimeType);
                        openIntent(asset.getFileUrl(), mimeType);
                    }
                }
            }
        } 
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast fails at attach time if the host does not implement the listener. The
            // exception is rethrown with a message that names the activity.
            mCallback = (OnPrincipleAssetsRefreshCompleteListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPrincipleAssetsRefreshCompleteListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset each time the fragment is created, so a new instance clears the pins again on its
        // first online page.
        isFirstQuery = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_principle_assets_list, container, false);

        if (savedInstanceState != null) {
            // Restore last state for checked position.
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

        activity = getActivity();

        // A swipe reloads with the list cleared, using the same path as the first load.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent(true);
            }
        });

        this.refreshContent(true);
    }

    @Override
    public int getTitleResourceId() {
        return R.string.title_principle_assets_fragment;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The list is read only while the fragment is attached. The top offset is 0 when the list
        // has no child views.
        if (this.isAdded()) {
            View vii = mListView.getChildAt(0);
            int top = (vii == null) ? 0 : vii.getTop();
            outState.putInt(STATE_POSITION, mListView.getFirstVisiblePosition());
            outState.putInt(STATE_TOP, top);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Makes one card per asset, all sharing one click listener. The first call creates the adapter
     * and its animation wrapper; later calls append, so each page adds to what is already shown.
     */
    private void initCards(List<PrincipleAsset> principleAssets) {
        ArrayList<Card> cardsToAddToAdapter = new ArrayList<Card>();
        for (int i = 0; i < principleAssets.size(); i++) {
            final PrincipleAsset asset = principleAssets.get(i);

            PrincipleAssetCard card = new PrincipleAssetCard(getActivity());
            card.setPrincipleAsset(asset);
            card.setOnClickListener(mCardListener);
            
            cardsToAddToAdapter.add(card);
        }
        
        if (getActivity() != null) {
            if (mCardArrayAdapter == null) {
                mCardArrayAdapter = new CardGridStaggeredArrayAdapter(getActivity(), cardsToAddToAdapter);
                mCardArrayAdapter.setInnerViewTypeCount(2);
                // The scale-in wrapper animates cards as they appear and must be told which list
                // it animates.
                AnimationAdapter animCardArrayAdapter = new ScaleInAnimationAdapter(mCardArrayAdapter);
                animCardArrayAdapter.setAbsListView(mListView);
                // The list gets both the animated wrapper and the inner card adapter.
                mListView.setExternalAdapter(animCardArrayAdapter, mCardArrayAdapter);
            } else {
                // Appends to the existing adapter and redraws it.
                mCardArrayAdapter.addAll(cardsToAddToAdapter);
                mCardArrayAdapter.notifyDataSetChanged();
            }
        }
    }
    
    @Override
    public void refreshContent(boolean clearList) {
        // clear current list and get new data
        super.refreshContent(clearList);

        // The Principle id comes from the data URI of the hosting activity's intent.
        final String principleId = Principle.getPrincipleId(getActivity().getIntent().getData());
        Principle.getInBackground(getActivity(), principleId, new GetCallback<Principle>() {
            public void done(final Principle principle, ParseException e) {
                // If the Principle cannot be loaded, the blank slate is shown and the host and
                // swipe spinner are released without querying assets.
                if (e != null) {
                    // error getting Principle from local/server
                    updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);

                    // tell the parent that refresh is complete
                    mCallback.onComplete();

                    // complete refreshing
                    mSwipeRefreshLayout.setRefreshing(false);
                } else {
                    ParseQuery<PrincipleAsset> query = null;
                    
                    query = PrincipleAsset.createQueryByPrinciple(principle);
                    // Each page holds 50 rows, and the skip is the page counter times 50: with a
                    // counter of 2 the query skips 100 rows.
                    query.setLimit(50);
                    query.setSkip(getSkipAmount() * query.getLimit());

                    // The pin name combines the current user's id and the Principle id, so each
                    // user and Principle pair has its own cache.
                    final String pAssetPinName = "pAsset" + ParseUser.getCurrentUser().getObjectId() + principleId;
                    // only fetch from local store if not connected to internet
                    if (!AppStatus.getInstance(getActivity()).isOnline()) {
                        // Get local content
                        query.fromPin(pAssetPinName);
                    }

                    // The asset query runs against the server when online and against the pin when
                    // offline.
                    PrincipleAsset.findInBackground(new FindCallback<PrincipleAsset>() {
                        public void done(final List<PrincipleAsset> assets, ParseException e) {
                            if (e == null) {   
                                
                                mProgressStatus.setVisibility(View.GONE);
                                
                                if (assets.size() > 0) {
                                    // there are items for this user, show them
                                    incrementSkipAmount(1);
                                    mBlankSlateView.setVisibility(View.GONE);
                                    mListView.setVisibility(View.VISIBLE);
                               
                                    // Only results fetched online are written to the cache.
                                    if (AppStatus.getInstance(getActivity()).isOnline()) {
                                        // if this is first search, take the time to empty cache and add
                                        updateCache(pAssetPinName, principle, assets);
                                    }

                                    // only build cards while attached
                                    if (isAdded()) {

                                        initCards(assets);
                                    }

                                } else {
                                    // no items for this user, show
                                    // blank slate if the adapter is empty
                                    if (mCardArrayAdapter == null) {
                                        mBlankSlateView.setVisibility(View.VISIBLE);
                                    } else if (mCardArrayAdapter.getCount() == 0) {
                                        mBlankSlateView.setVisibility(View.VISIBLE);
                                    }
                                }

                            } else {
                                // error getting assets from local/server
                                updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                            }

                            // tell the parent that refresh is complete
                            mCallback.onComplete();

                            // complete refreshing
                            mSwipeRefreshLayout.setRefreshing(false);

                            // The saved position is applied once and then cleared, so later pages
                            // do not jump back to it.
                            if (mListViewStatePosition != ListView.INVALID_POSITION && isAdded()) {
                                mListView.setSelection(mListViewStatePosition);
                                mListViewStatePosition = ListView.INVALID_POSITION;
                            }
                        }
                    }, query);

                }

            }
        });

    }

    /**
     * Pins the Principle and its Assets locally. On the first query the existing pins are
     * cleared with unpinAllInBackground() before pinAllInBackground() is called
     * 
     * @param assetPinName The name of the pin used for Assets under this Principle
     * @param principle    The Principle of the Assets
     * @param assets       The Assets to be pinned locally
     */
    private void updateCache(final String assetPinName, final Principle principle, final List<PrincipleAsset> assets) {

        // The first call clears the default pin and re-pins the Principle, and separately clears
        // the named asset pin and re-pins this page. The two clear-then-pin chains run
        // independently of each other. Later calls only add pins, so cached pages accumulate under
        // the same name.
        if (isFirstQuery) {
            isFirstQuery = false;
            ParseObject.unpinAllInBackground(new DeleteCallback() {
                public void done(ParseException e) {
                    principle.pinInBackground();
                }
            });
            ParseObject.unpinAllInBackground(assetPinName, new DeleteCallback() {
                public void done(ParseException e) {
                    ParseObject.pinAllInBackground(assetPinName, assets);
                }
            });
        } else {
            // if not the first query, update the cache and pin the new items
            principle.pinInBackground();
            ParseObject.pinAllInBackground(assetPinName, assets);
        }
    }

    private void openIntent(String url, String mimeType) {
        // First tries a view intent typed with the MIME type. If no app handles that type, it
        // retries with the bare URL and lets the system choose.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimeType);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(intent);
            // TODO: Show progress dialog if we think it will be a while opening
        } catch (ActivityNotFoundException e) {
            // no handler for this type, let the system pick a viewer for the URL
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

}
