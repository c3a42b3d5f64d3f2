/*
 * Shows the current user's products as cards in a staggered grid, loading them one page at a time
 * through Product.findInBackground. onActivityCreated wires swipe-to-refresh and starts the first
 * load. Each refresh goes to handleProducts, which filters by principle, pins the fetched page to
 * the local datastore when online, appends cards through initCards and restores a saved scroll
 * position once. A card is marked when its object id appears in the comma-separated "productId"
 * intent extra. A click either reports the product to the host activity or toggles its selection,
 * depending on the multi-product flags.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Principle;
import com.telnonix.mobile.android.model.Product;
import com.telnonix.mobile.android.model.ProductUtility;
import com.telnonix.mobile.android.ui.card.ProductCard;
import com.telnonix.mobile.android.ui.phone.ProductListActivity;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.extra.staggeredgrid.internal.CardGridStaggeredArrayAdapter;
import it.gmariotti.cardslib.library.internal.Card;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ProductListFragment extends BaseListFragment {
    
    /**
     * Gathers every fetched page across refreshes and is not cleared in this class, so updateCache
     * can re-pin all pages seen so far under one pin name.
     */
    ArrayList<Product>          allProducts;

    private static final String TAG = LogUtils.makeLogTag(MyStoresFragment.class);
    /**
     * First visible list position saved across recreation; ListView.INVALID_POSITION means there
     * is nothing to restore.
     */
    private int                 mListViewStatePosition;
    private static final String STATE_POSITION = "position";
    /**
     * Pixel offset of that first visible row, reapplied together with the position by
     * setSelectionFromTop.
     */
    private int                 mListViewStateTop;
    private static final String STATE_TOP = "top";
    ProductListFragmentListener mCallback;
    /**
     * Computed once per view creation from ProductUtility; passed to every card and used by the
     * click listener to choose between selecting a card and reporting it.
     */
    private boolean             boolMultiPorducts;

    /**
     * Container Activity must implement this interface so the frag can deliver
     * messages.
     */
    public interface ProductListFragmentListener {

        /** Called by ProductListFragment when a product item has been clicked */
        public void onProductItemClick(Product product);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast when the host activity does not implement the listener, so later clicks
            // can call mCallback without checks.
            mCallback = (ProductListFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ProductListFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private TextView noProductTitle;

    private TextView noProductMessage;

    private ProductUtility productUtility;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_product_list, container,
                false);
        noProductTitle = (TextView) root.findViewById(R.id.title_name);
        noProductMessage = (TextView) root.findViewById( R.id.message_name);
        // Load the no product content
        noProductMessage.setText("When you have " + getString(R.string.product_label) + ", you'll see them here");
        noProductTitle.setText("No " + getString(R.string.product_label));

        // Restore previous state of the listiview
        if (savedInstanceState != null) {
            // A missing key restores to ListView.INVALID_POSITION. This
            // means "no saved position", the same as a fresh start.
            mListViewStatePosition = savedInstanceState
                    .getInt(STATE_POSITION, ListView.INVALID_POSITION);
            // Offset 0 places the restored row flush with the top of the list.
            mListViewStateTop = savedInstanceState.getInt(STATE_TOP, 0);
        } else {
            mListViewStatePosition = ListView.INVALID_POSITION;
            mListViewStateTop = 0;

        }

        productUtility = new ProductUtility();
        // Does the user have multiple products
        boolMultiPorducts = productUtility.multipleProducts(getActivity());
        return root;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set up here rather than in onCreateView because refreshContent reads the host activity's
        // intent extras, which need the activity to exist.
        mSwipeRefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        refreshContent(true);
                    }
                });

        refreshContent(true);
    }

    @Override
    public int getTitleResourceId() {
        return R.string.title_product_list_fragment;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        int mFirstVisiblePositionTop = 0;
        // Only a fragment that is still added has a list to measure; otherwise nothing is saved
        // and a restore falls back to INVALID_POSITION.
        if (isAdded()) {
            // Save the state of the listview
            final View firstVisibleView = mListView.getChildAt(0);
            if (firstVisibleView != null) {
                // For example, a first row scrolled 40px above the top gives -40, which
                // setSelectionFromTop later applies again.
                mFirstVisiblePositionTop = firstVisibleView.getTop();
            }
            outState.putInt(STATE_POSITION,
                    mListView.getFirstVisiblePosition());
            outState.putInt(STATE_TOP, mFirstVisiblePositionTop);
        }
        super.onSaveInstanceState(outState);

    }

    /**
     * Builds one ProductCard per product. The first batch creates the adapter, and each later
     * batch is appended to the cards already shown.
     */
    private void initCards(final List<Product> products) {
        final ArrayList<Card> cards = new ArrayList<Card>();

        // Get ObjectID of Products added to indexing (multi products)
        final Bundle bundle = getActivity().getIntent().getExtras();
        final String strProductIDs = bundle.getString("productId");
        // For example, "a,b" becomes ["a","b"], and an empty string splits into a single empty
        // item. The LinkedList wraps the fixed-size array list.
        final List<String> items = new LinkedList<String>(
                Arrays.asList(strProductIDs.split(",")));

        // Replaced with a new shared list on every call, so it reflects only the current extras.
        // Each id is stored with a trailing comma, e.g. "a,b" gives ["a,","b,"].
        ProductCard.objectIdList = new ArrayList<String>();
        // The empty-string check keeps the single empty item from being stored as ",".
        if (!strProductIDs.equals("")) {
            for (final String item : items) {
                ProductCard.objectIdList.add(item + ",");
            }
        }

        // add cards
        for (int i = 0; i < products.size(); i++) {
            final Product product = products.get(i);
            boolean booProductIdExist = false;
            // Do we match in the default string
            booProductIdExist = items.contains(product.getObjectId());
            final ProductCard card = new ProductCard(getActivity());
            card.setProductContainsId(booProductIdExist);
            card.setMultiPorducts(boolMultiPorducts);
            card.setProduct(product);
            // Set OnClick listener
            card.setOnClickListener(mCardListener);
            cards.add(card);
        }
        if (getActivity() != null) {
            // On the first batch the card adapter is wrapped in a scale-in animation adapter.
            // Later batches go straight into the existing adapter, which is how paging grows the
            // grid.
            if (mCardArrayAdapter == null) {

                mCardArrayAdapter = new CardGridStaggeredArrayAdapter(
                        getActivity(), cards);

                final AnimationAdapter animCardArrayAdapter = new ScaleInAnimationAdapter(
                        mCardArrayAdapter);
                // The animation adapter needs the list view to drive its appearance animations.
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
    public void refreshContent(final boolean clearList) {
        super.refreshContent(clearList);
        // The server query uses the "principleId" extra, while handleProducts filters the results
        // by the "principle" extra.
        final String principleId = getActivity().getIntent().getExtras()
                .getString("principleId");
        LogUtils.LOGD(TAG, "Refresh Products");
        // A per-user pin name, "products" plus the current user's object id, keeps each user's
        // cached products apart in the local datastore.
        final String pinName = "products"
                + ParseUser.getCurrentUser().getObjectId();

        // getSkipAmount supplies the paging offset, and the callback hands the results to
        // handleProducts.
        Product.findInBackground(pinName, principleId, getActivity(),
                new FindCallback<Product>() {
                    @Override
                    public void done(final List<Product> products,
                            final ParseException e) {
                        handleProducts(pinName, products, e);
                    }
                }, getSkipAmount());

    }

    private void handleProducts(final String pinName,
            final List<Product> products, final ParseException e) {
        if (e != null) {
            LogUtils.LOGD(TAG, e.getLocalizedMessage());
            updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
            // The refresh spinner is stopped on both the error and success paths, so a failed
            // fetch does not leave it spinning.
            mSwipeRefreshLayout.setRefreshing(false);
        } else {
            mProgressStatus.setVisibility(View.GONE);
            if (this.getActivity() != null) {
                String principleId = "";
                final Intent intent = this.getActivity().getIntent();
                if (intent != null) {
                    final Bundle b = intent.getExtras();
                    principleId = b.getString("principle");
                }
                final List<Product> filteredProducts = filterProductsByPrincipleId(
                        products, principleId);

                // Only a non-empty filtered page advances the skip amount, pins data and adds
                // cards.
                if (filteredProducts.size() > 0) {
                    incrementSkipAmount(1);
                    // Pin the fetched products
                    if (AppStatus.getInstance(this.getActivity()).isOnline()) {
                        // The unfiltered page is cached, not the filtered one.
                        updateCache(pinName, products);
                    }
                    mBlankSlateView.setVisibility(View.GONE);
                    this.mListView.setVisibility(View.VISIBLE);
                    // Add new cards
                    if (isAdded()) {
                        initCards(filteredProducts);
                    }

                } else {
                    // Empty cache, no results from network
                    if (mCardArrayAdapter == null) {
                        mBlankSlateView.setVisibility(View.VISIBLE);

                    } else if (mCardArrayAdapter.getCount() == 0) {
                        mBlankSlateView.setVisibility(View.VISIBLE);

                    }
                }
                mSwipeRefreshLayout.setRefreshing(false);

                // Reset the saved list position
                if (mListViewStatePosition != ListView.INVALID_POSITION
                        && isAdded()) {
                    mListView.setSelectionFromTop(mListViewStatePosition, mListViewStateTop);
                    // Reset after one use so that later pages do not jump the list back to the
                    // saved row.
                    mListViewStatePosition = ListView.INVALID_POSITION;
                }
            }
        }

    }

    /**
     * Adds the page to allProducts and re-pins the whole accumulated list. Pinning runs in the
     * unpin callback, after the unpin finishes, and runs even if the unpin reported an error.
     */
    private void updateCache(final String pinName,
            final List<Product> products) {
        if (allProducts == null) {
            allProducts = new ArrayList<Product>();
        }
        allProducts.addAll(products);
        ParseObject.unpinAllInBackground(pinName, new DeleteCallback() {
            @Override
            public void done(final ParseException e) {
                ParseObject.pinAllInBackground(pinName, allProducts);
            }
        });
    }

    /**
     * A null principleId returns the input list unchanged. Otherwise a new list keeps only
     * products whose principle object id equals it, and products without a principle are dropped.
     * For example, with "p1" and principles p1, p2 and none, only the first product is kept.
     */
    private List<Product> filterProductsByPrincipleId(
            List<Product> products, final String principleId) {
        if (principleId != null) {
            boolean isPrinciplePromotion = false;
            if (principleId != null) {
                isPrinciplePromotion = true;
            }
            if (isPrinciplePromotion) {
                List<Product> filteredProducts = new ArrayList<Product>();
                for (int i = 0; i < products.size(); i++) {
                    final Product product = products.get(i);
                    final Principle principle = product.getPrinciple();
                    if (principle != null) {
                        if (principle.getObjectId().equals(principleId)) {
                            filteredProducts.add(product);
                        }
                    }
                }
                products = filteredProducts;
            }
        }
        return products;
    }

    /**
     * All cards come from initCards as ProductCard, which the casts rely on. Only on the
     * multi-product screen, for a user with multiple products, does a click toggle selection
     * instead of notifying the host.
     */
    private final Card.OnCardClickListener mCardListener = new Card.OnCardClickListener() {
        @Override
        public void onClick(final Card card, final View view) {
            if (ProductListActivity.multiProductScreen) {
                // Product Selection
                if (!boolMultiPorducts) {
                    mCallback.onProductItemClick(((ProductCard) card)
                            .getProduct());

                } else {
                    final ProductCard p = (ProductCard) card;
                    p.selectProductClick();
                }
            } else {
                mCallback.onProductItemClick(((ProductCard) card).getProduct());
            }
        }
    };

}
