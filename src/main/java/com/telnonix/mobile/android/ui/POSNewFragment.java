/*
 * Collects the inputs for a new POS (branch, one product or a product list, user, due date, title
 * and description) and shows the user's position and the chosen branch on a small static map. Each
 * selection card only calls the matching method on the hosting activity's listener, and the chosen
 * values come back through the public setters. Those setters store the value, update the card
 * label and, for location and branch, redraw the map. The save button checks the required fields
 * and hands everything to the listener, or shows a toast naming a missing field.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.parse.ParseUser;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.manager.LabelManager;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Product;
import com.telnonix.mobile.android.ui.card.ItemSelectCard;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Fragment to set new POS.
 */
public class POSNewFragment extends BaseFragment implements OnMapReadyCallback {
    private static final String TAG = LogUtils.makeLogTag(POSNewFragment.class);

    // POS parameters
    private Branch branch;
    private Product product;
    private ParseUser posUser;
    /**
     * May stay null, because canSave does not require a due date.
     */
    private Calendar dueDate;
    private Location location;

    /**
     * Decides which product field canSave and the save toast check: the single product when false,
     * the product list when true.
     */
    private Boolean multipleProducts = false;
    private ArrayList<Product> productPointerList;
    /**
     * Passed to onProductListClick on every product card click. It stays empty until
     * setMultipleProductNames supplies an id.
     */
    private String mObjectId = "";

    protected ScrollView mScrollView;
    protected Button mSaveButton;
    private ItemSelectCard chooseStoreCard;
    private ItemSelectCard chooseProductCard;
    private ItemSelectCard choosePOSUserCard;
    private ItemSelectCard chooseDueDateCard;

    protected EditText mCommentTextView;
    protected EditText titleTextView;

    /**
     * Set in onAttach. The card click listeners call it without a null check, while the save
     * button checks it first.
     */
    OnPOSNewFragmentListener mCallback;

    protected MapView mMapView;
    /**
     * Stays null until onMapReady. Until then addMarkersToMap does nothing, and onMapReady draws
     * whatever location and branch were stored earlier.
     */
    private GoogleMap map;

    /**
     * Set user location.
     * @param location user location
     */
    public void setLocation(Location location) {
        // A null location is ignored, so the previous location and map drawing stay in place.
        if(location != null) {
            this.location = location;
            addMarkersToMap();
        }
    }

    /**
     * Set branch.
     * @param branch branch
     */
    public void setBranch(Branch branch) {
        // The field is cleared even for null, so canSave then fails on branch. The card label and
        // map keep showing the old branch.
        this.branch = branch;
        if(branch != null) {
            // A branch named "Main" of retailer "Acme" gives the label "Main (Acme)". The card
            // must already exist, so initCards has to have run.
            chooseStoreCard.setLabel(branch.getName() + " (" + branch.getRetailer().getName() + ")");
            chooseStoreCard.getCardView().refreshCard(chooseStoreCard);

            addMarkersToMap();
        }
    }

    /**
     * Set multiple product names.
     * @param names multiple product names
     * @param productPointerList product pointer list
     * @param multipleProducts true if products are selected in multiple products view, false otherwise.
     * @param objectId product list intent class object id
     */
    public void setMultipleProductNames(String names, ArrayList<Product> productPointerList, boolean multipleProducts, String objectId) {
        // Does not clear the single product. The flag alone decides which of the two the save path
        // validates and sends.
        mObjectId = objectId;
        this.productPointerList = productPointerList;
        this.multipleProducts = multipleProducts;
        chooseProductCard.setLabel(names);
        chooseProductCard.getCardView().refreshCard(chooseProductCard);
    }

    /**
     * Set {@code Product}.
     * @param product product.
     */
    public void setProduct(Product product) {
        // Null clears the selection but leaves the old label on the card.
        this.product = product;
        if(product != null) {
            chooseProductCard.setLabel(product.getName());
            chooseProductCard.getCardView().refreshCard(chooseProductCard);
        }
    }

    /**
     * Set user.
     * @param user user
     */
    public void setUser(ParseUser user) {
        this.posUser = user;
        if(user != null) {
            // A missing first or last name becomes empty, and trim removes the spare space. Only
            // "Ana" set gives "Ana", and neither set gives an empty label.
            choosePOSUserCard.setLabel(((user.getString("firstName") != null ? user.getString("firstName") : "") + " "
                    + (user.getString("lastName") != null ? user.getString("lastName") : "")).trim());
            choosePOSUserCard.getCardView().refreshCard(choosePOSUserCard);
        }
    }

    /**
     * Set due date.
     * @param dueDate due date
     */
    public void setDueDate(Calendar dueDate) {
        this.dueDate = dueDate;
        if(dueDate != null) {
            // Two-digit day, abbreviated month name in the default locale, and a four-digit year.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
            String dateLabel = sdf.format(dueDate.getTime());
            chooseDueDateCard.setLabel(dateLabel);
            chooseDueDateCard.getCardView().refreshCard(chooseDueDateCard);
        }
    }

    @Override
    public int getTitleResourceId() {
        return R.string.title_new_pos_fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast at attach time if the activity does not implement the listener, with a
            // message naming the activity.
            mCallback = (OnPOSNewFragmentListener) activity;
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPOSNewFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_new_pos, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up through the activity rather than rootView. By onActivityCreated the
        // fragment's view is already part of the activity's hierarchy.
        mScrollView = (ScrollView) this.getActivity().findViewById(R.id.card_scrollview);
        mSaveButton = (Button) this.getActivity().findViewById(R.id.save_button);
        mCommentTextView = (EditText) this.getActivity().findViewById(R.id.description_value);
        titleTextView = (EditText) this.getActivity().findViewById(R.id.title_name);

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCallback != null) {
                    // Title and description are read at click time. posUser and dueDate may be
                    // passed as null, since canSave does not check them.
                    if(canSave()) {
                        mCallback.onSaveButtonClick(branch, product, posUser,
                                dueDate, titleTextView.getText().toString(),
                                mCommentTextView.getText().toString(), multipleProducts, productPointerList);
                    } else {
                        // Later checks overwrite earlier messages. With an empty title and no
                        // product, the toast asks for the product. The message is never empty,
                        // because each way canSave fails sets one of these texts.
                        String toastMessage = "";
                        if(titleTextView.getText().length() == 0) {
                            toastMessage = "Please add title";
                        } else if(mCommentTextView.getText().length() == 0) {
                            toastMessage = "Please add description";
                        } else if(branch == null) {
                            toastMessage = "Please set branch";
                        }
                        if(!multipleProducts) {
                            if (product == null) {
                                toastMessage = "Please set " + getString(R.string.product_label);
                            }
                        } else {
                            if(productPointerList == null) {
                                toastMessage = "Please set " + getString(R.string.product_label);
                            }
                        }
                            Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // The cards are built before the map, and they must exist before any setter is given a
        // non-null value.
        initCards();

        // Gets the MapView from the XML layout and creates it
        mMapView = (MapView) getActivity().findViewById(R.id.map_view);
        // MapView needs its lifecycle forwarded from the fragment, starting here. getMapAsync
        // later delivers the map to onMapReady on this fragment.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
    }

    /**
     * Check if required data is set.
     * @return true if it is set, false otherwise
     */
    private boolean canSave() {
        // Branch, title and description are mandatory. User and due date are not checked.
        boolean check = ((branch != null) && (titleTextView.getText().length() > 0) && (mCommentTextView.getText().length() > 0));

        if (check) {
            // Only the selected product mode is checked. An empty but non-null product list
            // passes.
            if(!multipleProducts) {
                check = (product != null);
            } else {
                check = (productPointerList != null);
            }
        }
        return check;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lifecycle forwarding to MapView relies on mMapView having been set in onActivityCreated.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * Interfaces to enable the hosting activity to handle click events.
     */
    public interface OnPOSNewFragmentListener {
        /**
         * Each method is called from one UI action: three card clicks and the save button. The
         * activity is expected to answer through the public setters.
         */
        public void onBranchListClick();
        public void onProductListClick(String objectId);
        public void onUserListClick();
        public void onDueDateSelectClick();
        public void onSaveButtonClick(Branch branch, Product product, ParseUser posUser, Calendar dueDate,
                                      String title, String description, boolean multipleProducts, ArrayList<Product> productPointerList);
    }

    /**
     * Initialize cards.
     */
    private void initCards() {
        chooseStoreCard = new ItemSelectCard(getActivity());
        chooseStoreCard.setImageResId(R.drawable.ic_action_navigation_stores);
        // The card text is "Choose " followed by the wording LabelManager returns for the target
        // term. The same pattern is used for the other three cards.
        chooseStoreCard.setLabel("Choose " + LabelManager.getInstance().getLabelByReplaceTarget("Store"));
        chooseStoreCard.setOnClickListener(new Card.OnCardClickListener() {
            @Override
            public void onClick(Card card, View view) {
                mCallback.onBranchListClick();
            }
        });

        chooseProductCard = new ItemSelectCard(getActivity());
        chooseProductCard.setImageResId(R.drawable.ic_action_navigation_product);
        chooseProductCard.setLabel("Choose " + LabelManager.getInstance().getLabelByReplaceTarget(getString(R.string.product_label)));
        chooseProductCard.setOnClickListener(new Card.OnCardClickListener() {
            @Override
            public void onClick(Card card, View view) {
                // Passes the current mObjectId, which is empty until setMultipleProductNames sets
                // one.
                mCallback.onProductListClick(mObjectId);
            }
        });

        choosePOSUserCard = new ItemSelectCard(getActivity());
        choosePOSUserCard.setImageResId(R.drawable.ic_action_navigation_user);
        choosePOSUserCard.setLabel("Choose " + LabelManager.getInstance().getLabelByReplaceTarget("user"));
        choosePOSUserCard.setOnClickListener(new Card.OnCardClickListener() {
            @Override
            public void onClick(Card card, View view) {
                mCallback.onUserListClick();
            }
        });

        chooseDueDateCard = new ItemSelectCard(getActivity());
        chooseDueDateCard.setImageResId(R.drawable.ic_action_navigation_schedule);
        chooseDueDateCard.setLabel("Choose " + LabelManager.getInstance().getLabelByReplaceTarget("due date"));
        chooseDueDateCard.setOnClickListener(new Card.OnCardClickListener() {
            @Override
            public void onClick(Card card, View view) {
                mCallback.onDueDateSelectClick();
            }
        });

        // Only the store and product cards are bound to CardViews from the layout here.
        CardView storeCardView = (CardView) getActivity().findViewById(R.id.store_card);
        storeCardView.setCard(chooseStoreCard);

        CardView productCardView = (CardView) getActivity().findViewById(R.id.product_card);
        productCardView.setCard(chooseProductCard);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map= googleMap;
        if (map != null) {
            // Buttons and all gestures are turned off, so the map works as a non-interactive
            // preview that only the code moves.
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setAllGesturesEnabled(false);
            // Initialises the maps library before addMarkersToMap uses BitmapDescriptorFactory.
            MapsInitializer.initialize(getActivity());
            addMarkersToMap();
        }
    }

    /**
     * Add user location and {@code Branch} markers to google map.
     */
    private void addMarkersToMap() {
        if(map != null) {
            // Clearing removes earlier markers, lines and circles, so each call redraws everything
            // from the current location and branch.
            map.clear();
            // Without a user location nothing is drawn, even when a branch is set.
            if(location != null) {
                final LatLng userLatLng = new LatLng(location.getLatitude(),
                        location.getLongitude());
                map.addMarker(new MarkerOptions()
                        .position(userLatLng)
                        .title("My location")
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                if(branch != null && branch.getGeoLocation() != null) {
                        final LatLng branchLatLng = new LatLng(branch.getGeoLocation().getLatitude(),
                                branch.getGeoLocation().getLongitude());
                        // Location objects are built only so that distanceTo can give the
                        // straight-line distance in meters.
                        final Location userLocation = new Location("userLocation");
                        userLocation.setLatitude(userLatLng.latitude);
                        userLocation.setLongitude(userLatLng.longitude);
                        final Location branchLocation = new Location("branchLocation");
                        branchLocation.setLatitude(branchLatLng.latitude);
                        branchLocation.setLongitude(branchLatLng.longitude);
                        final float distanceMeters = userLocation.distanceTo(branchLocation);
                        map.addMarker(new MarkerOptions()
                                .position(branchLatLng)
                                .title(branch.getName())
                                .snippet(branch.getAddress())
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
                        // A bounds-based camera move needs the view to have a size, so the move
                        // waits for the next global layout. The listener removes itself after
                        // running once.
                        if(mMapView.getViewTreeObserver().isAlive()) {
                            mMapView.getViewTreeObserver().addOnGlobalLayoutListener(
                                    new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                            builder.include(userLatLng);
                                            builder.include(branchLatLng);
                                            final PolylineOptions polylineOptions = new PolylineOptions();
                                            polylineOptions.add(userLatLng);
                                            polylineOptions.add(branchLatLng);
                                            polylineOptions.color(Color.GRAY);
                                            polylineOptions.geodesic(true);
                                            polylineOptions.width(5);
                                            map.addPolyline(polylineOptions);

                                            // The 2000-meter circle around the branch is drawn
                                            // only when the user is farther away than that. At
                                            // 2500 m the circle appears, and at 1500 m it does
                                            // not.
                                            if(distanceMeters > 2000) {
                                                final CircleOptions circleOptions = new CircleOptions()
                                                        .center(branchLatLng)
                                                        .radius(2000)
                                                        .fillColor(0x595DAF14)
                                                        .strokeColor(Color.TRANSPARENT);
                                                map.addCircle(circleOptions);
                                            }

                                            final LatLngBounds bounds = builder.build();
                                            // Fits both points on screen with 50 pixels of padding
                                            // on each side.
                                            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));

                                            mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        }
                                    });
                        }
                } else {
                    // With no branch or no branch location, the map centres on the user at zoom
                    // level 14.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, 14));
                }
            }
        }
    }
}
