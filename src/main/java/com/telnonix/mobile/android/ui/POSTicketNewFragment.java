/*
 * Builds a form for a new point-of-sale ticket. The host activity must implement
 * OnPOSTicketNewFragmentListener: it receives card clicks and sends choices back through the
 * setters (principle, branch, product or product list, ticket type, location, photos).
 * onActivityCreated wires up the views, the photo grid, the save button and the selection cards,
 * then starts the MapView. The map's ready callback draws the user and branch on a map that cannot
 * be moved by touch. Photos live in one list that the grid adapter, the capture button visibility
 * and the save checks all share. Saving hands the collected values to the activity only when
 * canSave passes; otherwise a toast names one missing item.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.manager.LabelManager;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.CallToActionCategory;
import com.telnonix.mobile.android.model.Functionality;
import com.telnonix.mobile.android.model.Principle;
import com.telnonix.mobile.android.model.Product;
import com.telnonix.mobile.android.ui.card.ItemSelectCard;
import com.telnonix.mobile.android.ui.widget.BezelImageView;
import com.telnonix.mobile.android.ui.widget.ExpandableHeightGridView;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardView;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own map-ready callback: mMapView receives getMapAsync(this) at the end of
 * onActivityCreated.
 */
public class POSTicketNewFragment extends BaseFragment implements OnMapReadyCallback {

    private static final String TAG = LogUtils.makeLogTag(POSTicketNewFragment.class);

    /**
     * Host activity, set in onAttach. Card clicks, capture clicks, photo removals and saves are
     * all forwarded through it.
     */
    OnPOSTicketNewFragmentListener mCallback;
    private ItemSelectCard chooseCustomerCard;
    private ItemSelectCard chooseStoreCard;
    private ItemSelectCard chooseProductCard;
    private ItemSelectCard chooseTicketType;
    protected MapView mMapView;
    private GoogleMap map;
    private Location location;
    private Branch branch;
    private Principle principle;
    /**
     * Selected ticket category, which canSave requires. It is set either by the activity or by the
     * intel query when the screen opens for iSpot.
     */
    private CallToActionCategory ticketPointer;
    protected ScrollView mScrollView;
    protected Button mSaveButton;
    protected RelativeLayout mPhotoContainer;
    protected ExpandableHeightGridView mGridView;
    private ImageAdapter imageAdapter;
    /**
     * Bitmaps attached to the ticket, in the order they were added. The grid adapter indexes this
     * list directly. Position i here matches the index that removeUri receives when a photo is
     * removed.
     */
    private List<Bitmap> photos;
    private Product product;
    protected ImageView captureImage;
    private Bundle data;
    private boolean isSpyCategory;
    protected EditText mCommentTextView, titleTextView;
    /**
     * Consulted instead of product while multipleProducts is true. canSave and the toast only
     * check it for null, so an empty list passes.
     */
    private ArrayList<Product> productPointerList;
    /**
     * Passed unchanged to onSaveButtonClick. setTicketType replaces it, and the intel query sets
     * it to an empty string.
     */
    private String url = "";
    private Boolean multipleProducts = false;
    /**
     * Handed to onProductListClick on each product card click. It stays empty until
     * setMultipleProductNames supplies a value.
     */
    private String mProductObjectId = "";

    /**
     * Null bitmaps are dropped here, whereas addPhoto adds whatever it receives.
     */
    public void setImagePreview(Bitmap imageBitmap) {
        if (imageBitmap == null)
            return;
        addPhoto(imageBitmap);
    }

    /* adds photo as attachment to a Ticket */
    public void addPhoto(Bitmap imagePreview) {
        // Created lazily because addPhoto may run before onActivityCreated, which keeps an
        // existing list instead of replacing it.
        if (photos == null) {
            photos = new ArrayList<>();
        }
        photos.add(imagePreview);
        updatePhotoView();
    }

    // update the view for photos
    private void updatePhotoView() {
        // Three photos is the cap: once reached, the capture button is hidden. Removing a photo
        // shows it again.
        // Before onActivityCreated the views do not exist yet; it calls this once they do.
        if (captureImage == null || imageAdapter == null) {
            return;
        }
        if (photos.size() >= 3) {
            captureImage.setVisibility(View.GONE);
        } else {
            captureImage.setVisibility(View.VISIBLE);
        }
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * A null location is ignored, so the previous position and markers stay on the map.
     */
    public void setLocation(Location location) {
        if (location != null) {
            this.location = location;
            addMarkersToMap();
        }
    }

    /**
     * chooseStoreCard is built in initCards, so a non-null branch needs onActivityCreated to have
     * run first. Null clears the field for canSave but leaves the label and the map alone.
     */
    public void setBranch(Branch branch) {
        this.branch = branch;
        if (branch != null) {
            // The label is the branch name followed by the retailer name in parentheses; for
            // example, branch "Central" with retailer "Shop" reads "Central (Shop)".
            chooseStoreCard.setLabel(branch.getName() + " (" + branch.getRetailer().getName() + ")");
            chooseStoreCard.getCardView().refreshCard(chooseStoreCard);
            addMarkersToMap();
        }
    }

    /**
     * Switches the product choice to list mode, so canSave then checks productPointerList instead
     * of product. The names string becomes the label as given, and productid is kept for the next
     * product card click.
     */
    public void setMultipleProductNames(String names, ArrayList<Product> productPointerList, boolean multipleProducts, String productid) {
        mProductObjectId = productid;
        this.productPointerList = productPointerList;
        this.multipleProducts = multipleProducts;
        chooseProductCard.setLabel(names);
        chooseProductCard.getCardView().refreshCard(chooseProductCard);
    }

    public void setPrinciple(Principle principle) {
        this.principle = principle;
        if (principle != null) {
            chooseCustomerCard.setLabel(principle.getName());
            chooseCustomerCard.getCardView().refreshCard(chooseCustomerCard);
        }
    }

    /**
     * Only consulted by canSave while multipleProducts is false; this setter does not reset that
     * flag.
     */
    public void setProduct(Product product) {
        this.product = product;
        if (product != null) {
            chooseProductCard.setLabel(product.getName());
            chooseProductCard.getCardView().refreshCard(chooseProductCard);
        }
    }

    /**
     * There are no null checks here: ticketPointer, label and url are all replaced exactly as
     * given.
     */
    public void setTicketType(CallToActionCategory ticketPointer, String ticketType, String url) {
        this.ticketPointer = ticketPointer;
        this.url = url;
        chooseTicketType.setLabel(ticketType);
        chooseTicketType.getCardView().refreshCard(chooseTicketType);
    }

    @Override
    public int getTitleResourceId() {
        return R.string.title_new_pos_fragment;
    }

    /**
     * Must be implemented by activity. Allows this fragment to communicate child responses
     */
    public interface OnPOSTicketNewFragmentListener {
        void onPrincipleListClick();

        void onBranchListClick();

        void onTicketTypeClick();

        /**
         * Receives mProductObjectId and the chosen principle's object id, or null when no
         * principle is set.
         */
        void onProductListClick(String productObjectId, String principleObjectId);

        /**
         * Called only after canSave passes. Title and description are the raw text of the two edit
         * fields.
         */
        void onSaveButtonClick(Principle principle, Branch branch, Product product, String title, String description, CallToActionCategory ticketPointer, String url, boolean multipleProducts, ArrayList<Product> productPointerList);

        /* when a photo is being captured for a ticket */
        void onCaptureClicked(View view);

        /* to remove a ticket photo URI */
        void removeUri(int pos);
    }

    /**
     * Fails fast with a ClassCastException naming the activity, because every click handler calls
     * mCallback without checking its type.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnPOSTicketNewFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPOSTicketNewFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_pos_ticket, container, false);
    }

    /**
     * Returns true when FunctionDB returns at least one Functionality for code "117". Each call
     * builds a new FunctionDB, and canSave, the save toast and initCards all call it.
     */
    public boolean loadOptions() {
        boolean check = false;
        List<Functionality> functionsList = new FunctionDB(getActivity()).getAllFunctionsCode("117");
        if (functionsList.size() > 0) {
            check = true;
        }
        return check;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up on the activity rather than on this fragment's own view, so these
        // ids must be unique across the activity layout.
        mScrollView = (ScrollView) getActivity().findViewById(R.id.card_scrollview);
        mSaveButton = (Button) getActivity().findViewById(R.id.save_button);
        mCommentTextView = (EditText) getActivity().findViewById(R.id.description_value);
        titleTextView = (EditText) getActivity().findViewById(R.id.title_name);
        captureImage = (ImageView) getActivity().findViewById(R.id.capture_image);
        mPhotoContainer = (RelativeLayout) getActivity().findViewById(R.id.photo_holder);
        mGridView = (ExpandableHeightGridView) getActivity().findViewById(R.id.photo_grid);
        // Photos added before this point are kept, and updatePhotoView below syncs the grid and
        // the capture button with them.
        if (photos == null) {
            photos = new ArrayList<>();
        }
        // The adapter must exist before updatePhotoView, which returns early while imageAdapter is
        // null.
        imageAdapter = new ImageAdapter(getActivity());
        mGridView.setAdapter(imageAdapter);
        mGridView.setExpanded(true);
        captureImage.setOnClickListener(captureImageListener);
        updatePhotoView();
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    if (canSave()) {
                        mCallback.onSaveButtonClick(principle, branch, product, titleTextView.getText().toString(), mCommentTextView.getText().toString(), ticketPointer, url, multipleProducts, productPointerList);
                    } else {
                        // The checks below run in order, and each match overwrites the message, so
                        // the last failing check wins. For example, with no photos and no category
                        // while loadOptions is true, the toast asks for a category.
                        String toastMessage = "";
                        if (photos.size() == 0) {
                            toastMessage = "Please add photos";
                        } else if (titleTextView.getText().length() == 0) {
                            toastMessage = "Please add title";
                        } else if (mCommentTextView.getText().length() == 0) {
                            toastMessage = "Please add description";
                        } else if (branch == null) {
                            toastMessage = "Please set branch";
                        }

                        // The product check matches canSave: the single product when
                        // multipleProducts is false, the list otherwise.
                        if (!multipleProducts) {
                            if (product == null) {
                                toastMessage = "Please set " + getString(R.string.product_label);
                            }
                        } else {
                            if (productPointerList == null) {
                                toastMessage = "Please set " + getString(R.string.product_label);
                            }
                        }
                        if (loadOptions()) {
                            if (ticketPointer == null) {
                                toastMessage = "Please select a category";
                            }
                        }
                        Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        initCards();

        // Extras are read after initCards has run. When the iSpot flag is set, the category query
        // below later replaces the ticket type label and pointer.
        data = getActivity().getIntent().getExtras();
        if (data != null) {
            isSpyCategory = data.getBoolean("isISpot");
        }

        if (isSpyCategory) {
            getCallToActionCategories();
        }
        // MapView needs onCreate forwarded with the saved state before getMapAsync. onMapReady
        // arrives later and draws whatever location and branch are already set.
        mMapView = (MapView) getActivity().findViewById(R.id.map_view);
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
    }


    /**
     * Fetches, in the background, the categories whose type is "intel". When at least one comes
     * back, the first becomes the ticket category, with the iSpy name as label and an empty url.
     * Errors and empty results leave the ticket type unchanged.
     */
    private void getCallToActionCategories() {
        if (isSpyCategory) {
            ParseQuery<CallToActionCategory> query = CallToActionCategory.createQuery();
            query.whereEqualTo("type", "intel");
            query.findInBackground(new FindCallback<CallToActionCategory>() {
                @Override
                public void done(List<CallToActionCategory> callToActionCategories, ParseException e) {
                    if (callToActionCategories != null && callToActionCategories.size() > 0) {
                        setTicketType(callToActionCategories.get(0), getResources().getString(R.string.iSpy_name), "");
                    }
                }
            });
        }
    }

    /**
     * Requires a branch, a non-empty title and description, a ticket category and at least one
     * photo. It also needs a product in single mode or a non-null product list in multiple mode.
     * Both branches of the loadOptions test apply the same conditions, so the category is required
     * either way.
     */
    private boolean canSave() {
        boolean check = false;
        if (loadOptions()) {
            if (branch != null && titleTextView.getText().length() > 0 && mCommentTextView.getText().length() > 0 && ticketPointer != null && photos.size() > 0) {
                check = true;
            }
        } else {
            if (branch != null && titleTextView.getText().length() > 0 && mCommentTextView.getText().length() > 0 && ticketPointer != null && photos.size() > 0) {
                check = true;
            }
        }

        if (!check) {
            return false;
        } else {
            if (!multipleProducts) {
                if (product == null) {
                    check = false;
                }
            } else {
                if (productPointerList == null) {
                    check = false;
                }
            }
            return check;
        }
    }

    /**
     * Lifecycle calls are forwarded because MapView needs them to start, pause and release the
     * map. mMapView is assigned only in onActivityCreated.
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
     * Each card's click only notifies the activity. The selection comes back through the matching
     * setter, which relabels and refreshes that card.
     */
    private void initCards() {
        chooseCustomerCard = new ItemSelectCard(getActivity());
        chooseCustomerCard.setImageResId(R.drawable.ic_action_navigation_principal);
        chooseCustomerCard.setLabel("Choose " + LabelManager.getInstance().getLabelByReplaceTarget(getString(R.string.principals_name)));
        chooseCustomerCard.setOnClickListener(new Card.OnCardClickListener() {
            @Override
            public void onClick(Card card, View view) {
                mCallback.onPrincipleListClick();
            }
        });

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
                mCallback.onProductListClick(mProductObjectId, principle != null ? principle.getObjectId() : null);
            }
        });

        chooseTicketType = new ItemSelectCard(getActivity());
        chooseTicketType.setImageResId(R.drawable.category);
        // The label is the iSpy name when extras exist with the flag set, and empty when extras
        // exist without the flag. With no extras it is the options prompt.
        String ticketType = "";
        if (data != null) {
            if (isSpyCategory) {
                ticketType = getResources().getString(R.string.iSpy_name);
            }
        } else {
            // the ticketPointer for normal tickets which is not iSpot to be selected
            ticketType = getResources().getString(R.string.title_new_ticket_button_options);
        }
        chooseTicketType.setLabel(ticketType);
        chooseTicketType.setOnClickListener(new Card.OnCardClickListener() {
            @Override
            public void onClick(Card card, View view) {
                mCallback.onTicketTypeClick();
            }
        });

        CardView chooseCustomerCardView = (CardView) getActivity().findViewById(R.id.customer_card);
        chooseCustomerCardView.setCard(chooseCustomerCard);

        CardView chooseStoreCardView = (CardView) getActivity().findViewById(R.id.store_card);
        chooseStoreCardView.setCard(chooseStoreCard);

        CardView chooseProductCardView = (CardView) getActivity().findViewById(R.id.product_card);
        chooseProductCardView.setCard(chooseProductCard);

        CardView chooseTicketTypeCardView = (CardView) getActivity().findViewById(R.id.ticketType_card);
        chooseTicketTypeCardView.setCard(chooseTicketType);
        // This only ever makes the card visible; when loadOptions is false the card keeps the
        // visibility set by the layout.
        if (loadOptions()) {
            chooseTicketTypeCardView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Disables the location button, zoom controls and every gesture, then draws any location and
     * branch already set.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (map != null) {
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setAllGesturesEnabled(false);
            MapsInitializer.initialize(getActivity());
            addMarkersToMap();
        }
    }

    private void addMarkersToMap() {
        // Before onMapReady has run, map is null and nothing is drawn; a location or branch set
        // that early is drawn by onMapReady when the map arrives.
        if (map != null) {
            // Clearing first removes the markers, lines and circles from earlier calls before the
            // redraw.
            map.clear();

            // Nothing is drawn without a user location, even when a branch is set.
            if (location != null) {
                final LatLng userLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                map.addMarker(new MarkerOptions()
                                .position(userLatLng)
                                .title("My location")
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                );

                if (branch != null && branch.getGeoLocation() != null) {
                    final LatLng branchLatLng = new LatLng(branch.getGeoLocation().getLatitude(), branch.getGeoLocation().getLongitude());

                    // user's distance to branch
                    Location userLocation = new Location("userLocation");
                    userLocation.setLatitude(userLatLng.latitude);
                    userLocation.setLongitude(userLatLng.longitude);
                    Location branchLocation = new Location("branchLocation");
                    branchLocation.setLatitude(branchLatLng.latitude);
                    branchLocation.setLongitude(branchLatLng.longitude);

                    // Straight-line distance in meters, used below to decide whether to draw the
                    // 2000 m circle.
                    float distanceMeters = userLocation.distanceTo(branchLocation);

                    map.addMarker(new MarkerOptions()
                                    .position(branchLatLng)
                                    .title(branch.getName())
                                    .snippet(branch.getAddress())
                                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
                    );

                    // A bounds-based camera move needs the view to have a size, so framing both
                    // points waits for the next global layout.
                    if (mMapView.getViewTreeObserver().isAlive()) {
                        mMapView.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {

                                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                        builder.include(userLatLng);
                                        builder.include(branchLatLng);

                                        PolylineOptions polylineOptions = new PolylineOptions();
                                        polylineOptions.add(userLatLng);
                                        polylineOptions.add(branchLatLng);
                                        polylineOptions.color(Color.GRAY);
                                        polylineOptions.geodesic(true);
                                        polylineOptions.width(5);

                                        map.addPolyline(polylineOptions);

                                        // Example: a user 2500 m from the branch gets a circle of
                                        // radius 2000 m around the branch; at 1500 m no circle is
                                        // drawn.
                                        if (distanceMeters > 2000) {
                                            CircleOptions circleOptions = new CircleOptions()
                                                            .center(branchLatLng)
                                                            .radius(2000d)
                                                            .fillColor(0x595DAF14)
                                                            .strokeColor(0x00000000);

                                            map.addCircle(circleOptions);
                                        }

                                        LatLngBounds bounds = builder.build();
                                        // The 50 pixels of padding keep both markers away from the
                                        // map edges.
                                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));

                                        // the layout listener is only needed once
                                        mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    }
                                });
                    }

                } else {
                    // Without a branch that has a geolocation, the camera centers on the user at
                    // zoom level 14.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, 14));
                }
            }
        }
    }

    /**
     * Reads the fragment's photos list directly, so every change to that list must be followed by
     * notifyDataSetChanged, which updatePhotoView calls.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Inflates only when no recycled view is supplied. The bitmap and click listener are
            // set on every call, so a reused view shows the photo for its current position.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.grid_item_photo, null);
            }
            LogUtils.LOGD(TAG, "Photo position: " + position);
            BezelImageView imageView = (BezelImageView) view.findViewById(R.id.photo);
            imageView.setImageBitmap((Bitmap) getItem(position));
            // position is captured at bind time, so the dialog acts on the photo that view showed
            // when it was clicked.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getCount() > 0) {
                        showImageUpdateOptions(position);
                    }
                }
            });
            return view;
        }

        /**
         * Choosing any entry in the dialog removes the photo; the chosen entry's index is not
         * consulted.
         */
        private void showImageUpdateOptions(final int selectedItem) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.title_ticket_options)
                    .setItems(R.array.photo_remove_option, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            updatePhotoOption(selectedItem);
                        }
                    });
            builder.create().show();
        }

        /**
         * Removes the photo locally, refreshes the grid and capture button, then tells the
         * activity to drop the URI at the same index. Example: with three photos, removing index 1
         * leaves two and shows the capture button again.
         */
        private void updatePhotoOption(int selectedItem) {
            photos.remove(selectedItem);
            updatePhotoView();
            mCallback.removeUri(selectedItem);
        }
    }


    /**
     * capture image click
     */

    private final View.OnClickListener mOnClickCaptureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCallback.onCaptureClicked(v);
        }
    };

    /**
     * Attached to captureImage in onActivityCreated. It delegates to mOnClickCaptureListener,
     * which hands the clicked view to the activity through onCaptureClicked.
     */
    private final View.OnClickListener captureImageListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (mOnClickCaptureListener != null)
                mOnClickCaptureListener.onClick(v);
        }
    };

}
