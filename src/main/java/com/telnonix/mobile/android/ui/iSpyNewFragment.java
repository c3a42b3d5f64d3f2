/*
 * Builds the screen for entering a new iSpy: four selection cards, a comment card with photos, an
 * optional category spinner and a static map preview. The gathered choices go back to the host
 * activity through OnISpyNewFragmentListener. Card taps only notify the host; the host pushes
 * results back through the public setters, which store them, relabel the card and, for location
 * and branch, redraw the map. onActivityCreated must run before any setter that touches a card,
 * because the cards and views are created there. The map draws once both onMapReady and a location
 * have arrived, whichever comes last.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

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
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.manager.LabelManager;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Functionality;
import com.telnonix.mobile.android.model.Principle;
import com.telnonix.mobile.android.model.Product;
import com.telnonix.mobile.android.model.TicketOption;
import com.telnonix.mobile.android.model.User;
import com.telnonix.mobile.android.ui.card.ItemSelectCard;
import com.telnonix.mobile.android.ui.card.iSpyCommentCard;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows the user to add a new iSpy.
 */
public class iSpyNewFragment extends BaseFragment implements OnMapReadyCallback{

    private static final String TAG = LogUtils.makeLogTag(iSpyNewFragment.class);

    /**
     * Current selections, each null until the host supplies it; all are handed over as they stand,
     * nulls included, when save is tapped.
     */
    private Location location;
    private Principle principle;
    private Branch branch;
    private Product product;
    private TicketOption ticketOption;

    protected ScrollView mScrollView;
    protected MapView mMapView;
    protected Button mSaveButton;
    protected Spinner categorySpinner;

    /**
     * Null until onMapReady runs; addMarkersToMap does nothing while it is null.
     */
    private GoogleMap map;

    private ItemSelectCard choosePrincipleCard;
    private ItemSelectCard chooseStoreCard;
    private ItemSelectCard chooseProductCard;
    private ItemSelectCard chooseTicketOptionCard;
    private iSpyCommentCard iSpyCommentCard;

    /**
     * Host activity, set in onAttach; every card tap and the save button are routed through it.
     */
    OnISpyNewFragmentListener mCallback;
    /**
     * Spinner entries: index 0 is the "Choose Category" placeholder, followed by the names loaded
     * by getCategory.
     */
    private List<String> categoryItems = new ArrayList<String>();
    /**
     * Text of the last spinner selection, null until the spinner reports one; selecting index 0
     * stores the placeholder text itself.
     */
    private String mCategory;

    /**
     * A null location is ignored and the previous one kept. Otherwise the map is redrawn, which
     * has no effect until onMapReady has set map.
     */
    public void setLocation(Location mLocation) {
        if (mLocation != null) {
            this.location = mLocation;
            addMarkersToMap();
        }
    }

    /**
     * Stores the principle even when null, but only a non-null one relabels the card, so passing
     * null leaves the old name on screen. The card exists only after onActivityCreated.
     */
    public void setPrinciple(Principle mPrinciple) {
        this.principle = mPrinciple;
        if (mPrinciple != null){
            choosePrincipleCard.setLabel(principle.getName());
            choosePrincipleCard.getCardView().refreshCard(choosePrincipleCard);
        }
    }

    /**
     * The label reads "name (retailer name)", so the branch must have a retailer. Only a non-null
     * branch triggers a map redraw; setting null stores it without redrawing.
     */
    public void setBranch(Branch mBranch) {
        this.branch = mBranch;
        if (mBranch != null) {
            chooseStoreCard.setLabel(branch.getName() + " (" + branch.getRetailer().getName() + ")");
            chooseStoreCard.getCardView().refreshCard(chooseStoreCard);
            addMarkersToMap();
        }
    }

    public void setProduct(Product mProduct) {
        this.product = mProduct;
        if (mProduct != null){
            chooseProductCard.setLabel(product.getName());
            chooseProductCard.getCardView().refreshCard(chooseProductCard);
        }
    }

    /**
     * Same pattern as setPrinciple: null is stored but the card label is left unchanged.
     */
    public void setTicketOption(TicketOption mTicketOption) {
        this.ticketOption = mTicketOption;
        if (mTicketOption != null){
            chooseTicketOptionCard.setLabel(ticketOption.getName());
            chooseTicketOptionCard.getCardView().refreshCard(chooseTicketOptionCard);
        }
    }

    /**
     * Null bitmaps are dropped; each non-null one is appended to the comment card's photos.
     */
    public void setImagePreview(Bitmap mImagePreview) {
        if (mImagePreview != null) {
            iSpyCommentCard.addPhoto(mImagePreview);
        }
    }

    /**
     * The index is handed straight to the comment card without any range check here.
     */
    public void removePhoto(int photoSelected) {
        iSpyCommentCard.removePhoto(photoSelected);
    }


    @Override
    public int getTitleResourceId() {
        return R.string.title_new_ispy_fragment;
    }

    /**
     * Fails fast with a ClassCastException naming the activity if it does not implement
     * OnISpyNewFragmentListener, so later uses of mCallback can assume a host.
     */
    public void onAttach(Activity activity){
        super.onAttach(activity);

        try {
            mCallback = (OnISpyNewFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnISpyNewFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_ispy, container, false);
    }

    /**
     * Views are looked up through the activity, so they must already be in its view hierarchy.
     * Order matters: initCards builds the cards that the setters use, and the MapView must receive
     * onCreate before getMapAsync. The category wrapper is only ever made visible here; otherwise
     * it keeps the visibility set in the layout.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mScrollView = (ScrollView) getActivity().findViewById(R.id.card_scrollview);
        mSaveButton = (Button) getActivity().findViewById(R.id.save_button);
        categorySpinner = (Spinner)getActivity().findViewById(R.id.spinnerCategory);
        LinearLayout categoryWrapper = (LinearLayout)getActivity().findViewById(R.id.category_wrapper);
        if(isCategoryActive()) {
            categoryWrapper.setVisibility(View.VISIBLE);
        }

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current selections and comment without validation; any of them, and
                // mCategory, may be null, so the host must check for completeness.
                if (mCallback != null) {
                    mCallback.onSaveButtonClick(principle, branch, product, ticketOption,
                            iSpyCommentCard.getComment(), mCategory);
                }
            }
        });

        initCards();

        mMapView = (MapView) getActivity().findViewById(R.id.map_view);
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);

        // Starts the background fetch before the adapter exists; the adapter wraps this same list
        // object, so names added later appear after notifyDataSetChanged.
        getCategory();

        // The override returns the default drop-down view unchanged.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_item,categoryItems)
        {
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {

                View view = super.getDropDownView(position, convertView, parent);
                return view;
            }
        };

        dataAdapter.setDropDownViewResource(R.layout.spinner_item);

        categorySpinner.setPrompt("Choose Category");
        categorySpinner.setAdapter(dataAdapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the item's text, so for position 0 mCategory becomes the placeholder text
                // rather than null.
                mCategory = parent.getItemAtPosition(position).toString();
                categorySpinner.setSelection(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * The MapView needs each lifecycle event forwarded to it; these four overrides do that, and
     * all assume onActivityCreated has already assigned mMapView.
     */
    @Override
    public void onResume() {
        super.onResume();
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
     * Creates the five cards, wires their taps to the host and binds each card to its view from
     * the layout. Card labels are "Choose " followed by whatever LabelManager returns for each
     * term. The ticket-option view is hidden unless the current user type is "ISPY-USER".
     */
    private void initCards()
    {
        // iSpyComment Card
        iSpyCommentCard = new iSpyCommentCard(getActivity());
        iSpyCommentCard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // While the add button shows, it occupies position 0, so a tap there asks for a
                // new photo. Every other tap, including position 0 when no add button is shown,
                // asks to remove the tapped position. With the add button showing, photo positions
                // therefore start at 1.
                if (i == 0 && iSpyCommentCard.isAddButtonShowing()) {
                    mCallback.onImageNewClick();
                } else {
                    mCallback.onImageRemoveClick(i, iSpyCommentCard.isAddButtonShowing());
                }
            }
        });

        // Principles Card
        choosePrincipleCard = new ItemSelectCard(getActivity());
        choosePrincipleCard.setImageResId(R.drawable.ic_action_navigation_principal);
        choosePrincipleCard.setLabel("Choose " + LabelManager.getInstance().getLabelByReplaceTarget(getString(R.string.principals_name)));
        choosePrincipleCard.setOnClickListener(new Card.OnCardClickListener() {
            @Override
            public void onClick(Card card, View view) {
                mCallback.onPrincipleListClick();
            }
        });

        // Stores Card
        chooseStoreCard = new ItemSelectCard(getActivity());
        chooseStoreCard.setImageResId(R.drawable.ic_action_navigation_stores);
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
                // Passes the current principle, which is still null if none has been chosen.
                mCallback.onProductListClick(principle);
            }
        });

        chooseTicketOptionCard = new ItemSelectCard(getActivity());
        chooseTicketOptionCard.setImageResId(R.drawable.ic_action_navigation_ticket);
        chooseTicketOptionCard.setLabel("Choose " + LabelManager.getInstance().getLabelByReplaceTarget("ticket option"));
        chooseTicketOptionCard.setOnClickListener(new Card.OnCardClickListener() {
            @Override
            public void onClick(Card card, View view) {
                mCallback.onTicketOptionListClick();
            }
        });

        // Paste the Cards into their CardViews
        CardViewNative commentCardView = (CardViewNative) getActivity().findViewById(R.id.comment_card);
        commentCardView.setCard(iSpyCommentCard);

        CardView principleCardView = (CardView) getActivity().findViewById(R.id.principle_card);
        principleCardView.setCard(choosePrincipleCard);

        CardView storeCardView = (CardView) getActivity().findViewById(R.id.store_card);
        storeCardView.setCard(chooseStoreCard);

        CardView productCardView = (CardView) getActivity().findViewById(R.id.product_card);
        productCardView.setCard(chooseProductCard);

        CardView ticketOptionCardView = (CardView) getActivity().findViewById(R.id.ticket_option_card);
        ticketOptionCardView.setCard(chooseTicketOptionCard);

        if (!User.isUserType("ISPY-USER")) {
            ticketOptionCardView.setVisibility(View.GONE);
        }
    }

    /**
     * Gestures and on-map controls are turned off so the map acts as a fixed preview.
     * MapsInitializer runs before addMarkersToMap because BitmapDescriptorFactory, used there for
     * marker icons, needs the Maps library initialized. Drawing here covers a location or branch
     * that arrived before the map was ready.
     */
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        if (map != null) {
            // SET MAP INITIAL SETTINGS //

            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setAllGesturesEnabled(false);
            MapsInitializer.initialize(getActivity());
            addMarkersToMap();
        }
    }

    private void getCategory() {

        // The placeholder goes first so the spinner has an entry at index 0 before the fetch
        // completes, or if the fetch fails.
        categoryItems.add("Choose Category");
        // Reads rows of the Parse class "ArrayList" whose "type" is "iSpy".
        ParseQuery<ParseObject> query = ParseQuery.getQuery("ArrayList");
        query.whereEqualTo("type", "iSpy");
        // Runs off the UI thread's call order: the spinner adapter is built from categoryItems
        // right after this returns, so fetched names land in the same list later and the adapter
        // is notified once they are added. Any failure or null result leaves only the "Choose Category"
        // entry.
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e != null || objects == null) {
                    return;
                }
                for (int i = 0; i < objects.size(); i++) {
                    ParseObject Obj = objects.get(i);
                    // Only rows whose "isDeleted" value prints as "false" are listed. A row with
                    // no "isDeleted" or "name" value is skipped.
                    Object isDeleted = Obj.get("isDeleted");
                    Object name = Obj.get("name");
                    if(isDeleted != null && name != null && isDeleted.toString().equals("false")){
                        categoryItems.add(name.toString());
                    }
                }
                if (categorySpinner != null && categorySpinner.getAdapter() instanceof ArrayAdapter) {
                    ((ArrayAdapter<?>) categorySpinner.getAdapter()).notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Called from setLocation, setBranch and onMapReady; the last of these calls made while the
     * map is ready produces the final picture. Clearing first removes markers, lines and circles
     * from any earlier call so they do not pile up. Nothing is drawn without a location, even if a
     * branch is set.
     */
    private void addMarkersToMap() {
        // Check if google map is ready
        if (map != null) {
            // Clear map before creating markers
            map.clear();

            if (location != null) {

                final LatLng userLatLng = new LatLng(
                        location.getLatitude(),
                        location.getLongitude()
                );

                map.addMarker(new MarkerOptions()
                        .position(userLatLng)
                        .title("My location")
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))); // Location

                if (branch != null && branch.getGeoLocation() != null) {

                    final LatLng branchLatLng = new LatLng(
                            branch.getGeoLocation().getLatitude(),
                            branch.getGeoLocation().getLongitude()
                    );

                    // Calculate distance between GPS and branch
                    Location userLocation = new Location("userLocation");
                    userLocation.setLatitude(userLatLng.latitude);
                    userLocation.setLongitude(userLatLng.longitude);

                    Location branchLocation = new Location("branchLocation");
                    branchLocation.setLatitude(branchLatLng.latitude);
                    branchLocation.setLongitude(branchLatLng.longitude);

                    // Straight-line distance in meters, used below to decide whether a circle is
                    // drawn.
                    float distanceMeters = userLocation.distanceTo(branchLocation);

                    map.addMarker(new MarkerOptions()
                            .position(branchLatLng)
                            .title(branch.getName())
                            .snippet(branch.getAddress())
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))); // Branch

                    // Fitting bounds with padding needs the map view to have its size, so the
                    // line, the circle and the camera move wait for the next global layout. The
                    // listener removes itself after one run.
                    if (mMapView.getViewTreeObserver().isAlive()) {
                        // Zoom in the Google Map
                        mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @SuppressWarnings("deprecation")
                            @Override
                            public void onGlobalLayout() {
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                builder.include(userLatLng);
                                builder.include(branchLatLng);

                                // Create polyline from user location to branch location
                                PolylineOptions polylineOptions = new PolylineOptions();
                                polylineOptions.add(userLatLng);
                                polylineOptions.add(branchLatLng);
                                polylineOptions.color(Color.GRAY);
                                polylineOptions.geodesic(true);
                                polylineOptions.width(5);

                                map.addPolyline(polylineOptions);

                                // Create circle for km away
                                if (distanceMeters > 2000.0f) {
                                    CircleOptions circleOptions = new CircleOptions()
                                            .center(branchLatLng)
                                            .radius(2000)
                                            .fillColor(0x595DAF14)
                                            .strokeColor(Color.TRANSPARENT);

                                    map.addCircle(circleOptions);
                                }

                                // Zoom map to see both branch and user location
                                LatLngBounds bounds = builder.build();
                                // 50 is the padding in pixels kept around the two points.
                                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));

                                mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        });
                    }
                } else {
                    // Without a branch position, the camera centers on the user at zoom 14 and no
                    // line is drawn.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, 14));
                }
            }
        }
    }

    /**
     * True when FunctionDB returns at least one entry for function code "129"; this result decides
     * whether the category section is shown.
     */
    private boolean isCategoryActive() {
        boolean value = false;
        List<Functionality> functionsList = new FunctionDB(getContext()).getAllFunctionsCode("129");
        if (functionsList.size() > 0){
            value = true;
        }
        return value;
    }

    /**
     * Implemented by the host activity. The list-click methods are called when the matching card
     * is tapped, the image methods report taps on the comment card's photo grid, and
     * onSaveButtonClick receives the collected values.
     */
    public interface OnISpyNewFragmentListener {
        void onBranchListClick();

        void onPrincipleListClick();

        void onProductListClick();

        void onTicketOptionListClick();

        void onSaveButtonClick(Principle principle, Branch branch, Product product,
                               TicketOption ticketOption, String comment, String category);

        void onImageNewClick();

        void onImageRemoveClick(int selectedPhoto, boolean addButtonShowing);

        void onProductListClick(Principle mPrincipal);
    }
}
