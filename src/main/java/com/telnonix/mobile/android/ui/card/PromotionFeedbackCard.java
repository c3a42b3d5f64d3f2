/*
 * Binds a Correspondence record to a feedback card. The card shows the record's creation time as a
 * relative span, its compliance text in a color chosen by ComplianceUtils, its reason or a
 * fallback string, a grid of photos, and a static map image of its location. The correspondence
 * and photos are set through setters before setupInnerViewElements runs; calling setPhotos after
 * that rebuilds the grid adapter. The map image waits for layout to learn its size, and tapping it
 * opens the location in Google Maps or offers to install the app. A "NO" compliance can show an
 * edit button that writes "YES" to the server record and then updates the model and text.
 */
package com.telnonix.mobile.android.ui.card;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Correspondence;
import com.telnonix.mobile.android.model.Functionality;
import com.telnonix.mobile.android.model.Photo;
import com.telnonix.mobile.android.ui.FunctionDB;
import com.telnonix.mobile.android.ui.widget.BezelImageView;
import com.telnonix.mobile.android.ui.widget.ExpandableHeightGridView;
import com.telnonix.mobile.android.ui.widget.SpringButton;

import java.util.List;
import java.util.Locale;

/**
 * An extension of {@link com.telnonix.mobile.android.ui.card.BaseCard}.
 * It defines the fields according to the
 * {@link com.telnonix.mobile.android.model.Correspondence} object. The layout
 * is formatted with {@link com.telnonix.mobile.android.R.layout#promotion_card_feedback_inner_content}
 *
 */
public class PromotionFeedbackCard extends BaseCard {

    protected TextView mCorrespondenceName;
    protected TextView mCorrespondenceTime;
    protected TextView mComplianceMessage;
    protected TextView mReasonMessage;
    protected SpringButton mEditCompliance;
    protected ExpandableHeightGridView mGridView;
    private ImageView mMapView;
    /**
     * Backs the grid: ImageAdapter reads this field directly for its count and items. When it is
     * null or empty, initImageAdapter installs no adapter.
     */
    private List<Photo> photos;
    private Correspondence correspondence;
    /**
     * Passed to the grid each time initImageAdapter installs an adapter, so it should be set
     * before setPhotos or binding to take effect.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener;
    /**
     * Opens the store page of the Maps app through a market URI; it serves as the Install button
     * of the prompt shown by the map click handler.
     */
    private final DialogInterface.OnClickListener mGetGoogleMapsListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.google.android.apps.maps"));
            getContext().startActivity(intent);
        }
    };

    public Correspondence getCorrespondence() {
        return correspondence;
    }

    public void setCorrespondence(Correspondence correspondence) {
        this.correspondence = correspondence;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    /**
     * Stores the list and, once the grid exists, rebuilds its adapter. When an adapter was already
     * installed, the grid is also told to redraw. Before setupInnerViewElements has run, mGridView
     * is null and only the list is kept. With an empty list no new adapter is set, but an existing
     * one reads this same field and so reports zero items after the redraw.
     */
    public void setPhotos(List<Photo> photos) {
        this.photos = photos;

        if (mGridView != null) {
            ImageAdapter imgAdapter = (ImageAdapter) mGridView.getAdapter();

            if (imgAdapter != null) {
                initImageAdapter();
                mGridView.invalidateViews();
            } else {
                initImageAdapter();
            }
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }


    public PromotionFeedbackCard(Context context) {
        this(context, R.layout.promotion_card_feedback_inner_content);
    }

    public PromotionFeedbackCard(Context context, int innerLayout) {
        super(context, innerLayout);
        init();
    }

    /**
     * Hook called from the constructor; it does nothing here.
     */
    public void init() {
    }

    /**
     * Finds the inner views in parent and fills them from correspondence. If the correspondence is
     * null or its data is not loaded, the views are found but keep their layout values, and no
     * listeners are attached.
     */
    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        super.setupInnerViewElements(parent, view);
        mCorrespondenceName = (TextView) parent.findViewById(R.id.correspondence_name);
        mCorrespondenceTime = (TextView) parent.findViewById(R.id.correspondence_time);
        mComplianceMessage = (TextView) parent.findViewById(R.id.compliance_message);
        mReasonMessage = (TextView) parent.findViewById(R.id.reason_message);
        mEditCompliance = (SpringButton) parent.findViewById(R.id.yes_button);
        mGridView = (ExpandableHeightGridView) parent.findViewById(R.id.photo_grid);
        mMapView = (ImageView) parent.findViewById(R.id.map_view);
        mMapView.setClickable(true);

        if (correspondence != null && correspondence.isDataAvailable()) {
            // Captured for the edit button's callback, which re-queries the server record by this
            // id.
            final String correspondenceId = correspondence.getObjectId();

            if (mCorrespondenceTime != null && correspondence.getCreatedAt() != null) {
                long createdAtTimeMillis = correspondence.getCreatedAt().getTime();
                // With a one-second minimum resolution, a record created 90 seconds ago is shown
                // as an abbreviated minutes-ago span rather than as a date.
                mCorrespondenceTime.setText(DateUtils.getRelativeTimeSpanString(createdAtTimeMillis,
                        System.currentTimeMillis(),
                        DateUtils.SECOND_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH));
            }

            if (mComplianceMessage != null && correspondence.getCompliance() != null) {
                mComplianceMessage.setText(correspondence.getCompliance());

                String complianceText = correspondence.getCompliance();

                if (complianceText != null) {
                    ComplianceUtils.setComplianceColorForTextView(complianceText, mComplianceMessage, getContext());

                    // The match is exact and case-sensitive. In any other case the button keeps
                    // the visibility the layout gives it.
                    if (complianceText.equals("NO") && isActive()) {
                        mEditCompliance.setVisibility(View.VISIBLE);
                    }
                }
            }

            // An absent reason shows the no_reason_given string, while an empty reason string is
            // shown as empty text.
            if (mReasonMessage != null && getContext() != null && getContext().getResources() != null) {
                mReasonMessage.setText(correspondence.getReason() == null ?
                        getContext().getResources().getString(R.string.no_reason_given) :
                        correspondence.getReason()
                );
            }

            // The grid is built here too, because setPhotos called before binding only stored the
            // list.
            initImageAdapter();

            // Declared final so that the layout and click listeners below can capture it.
            final ParseGeoPoint geoLocation = correspondence.getGeoLocation();

            // The static map request needs the view's measured size, which is only known after
            // layout. The listener removes itself once the view has a size, or when there is no
            // location to show.
            mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // While the view still has no size, the listener stays registered, yet the
                    // code below still runs with a 0x0 size. A later pass that has a real size
                    // requests the map again and removes the listener.
                    if (geoLocation == null || (mMapView.getWidth() > 0 && mMapView.getHeight() > 0)) {
                        mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    // The pixel size is converted to dp, since the URL asks for scale=2 and the
                    // service multiplies the requested size by that scale.
                    int mapWidth = (int) (mMapView.getWidth()
                            / getContext().getResources().getDisplayMetrics().density);

                    // Example: a 720x300 pixel view at density 2.0 requests size=360x150, which
                    // the service returns at 720x300 pixels because of scale=2.
                    int mapHeight = (int) (mMapView.getHeight()
                            / getContext().getResources().getDisplayMetrics().density);

                    if (geoLocation != null) {
                        // The view is made visible only when a location exists; without one it
                        // keeps the layout's visibility.
                        mMapView.setVisibility(View.VISIBLE);
                        // The coordinates are appended with Java's default double formatting, once
                        // as the map center and once as a red marker.
                        String mapString = "http://maps.google.com/maps/api/staticmap?center="
                                + geoLocation.getLatitude() + "," + geoLocation.getLongitude() +
                                "&maptype=roadmap&zoom=15&markers=color:red%7C"
                                + geoLocation.getLatitude() + "," + geoLocation.getLongitude() + "&size=" +
                                mapWidth + "x" + mapHeight + "&scale=2&sensor=false&key=YOUR_GOOGLE_MAPS_API_KEY";
                        Picasso.with(getContext()).load(mapString).into(mMapView);
                    }
                }
            });

            mMapView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap when there is no location does nothing.
                    if (geoLocation != null) {
                        if (isGoogleMapsInstalled()) {
                            // Locale.ENGLISH keeps a period as the decimal separator, so 51.5 is
                            // never written as 51,5 inside the geo URI. %f prints six decimal
                            // places.
                            String geoMapUrl = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f",
                                    geoLocation.getLatitude(),
                                    geoLocation.getLongitude(),
                                    geoLocation.getLatitude(),
                                    geoLocation.getLongitude()
                            );
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geoMapUrl));
                            // The explicit component sends the intent straight to the Maps
                            // activity instead of letting the system pick an app, which is why the
                            // install check comes first.
                            intent.setComponent(new ComponentName("com.google.android.apps.maps",
                                    "com.google.android.maps.MapsActivity"));
                            getContext().startActivity(intent);
                        } else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                            alert.setMessage("Please install Google Maps");
                            // The dialog can't be dismissed with Back and offers only the Install
                            // button.
                            alert.setCancelable(false);
                            alert.setPositiveButton("Install", mGetGoogleMapsListener);
                            AlertDialog alertDialog = alert.create();
                            alertDialog.show();
                        }
                    }
                }
            });


            // Re-fetches the record by id before writing, so only the compliance field changes on
            // the server. The local model and UI switch to "YES" once the save succeeds. A failed
            // fetch or save changes nothing.
            mEditCompliance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The class name must match the server class the Correspondence model is
                    // stored in.
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Correspondence");

                    // Retrieve the object by id
                    query.getInBackground(correspondenceId, new GetCallback<ParseObject>() {
                        public void done(ParseObject correspondenceObj, ParseException e) {
                            if (e == null) {
                                correspondenceObj.put("compliance", "YES");
                                correspondenceObj.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException saveException) {
                                        // These UI updates happen only after a successful save. On
                                        // failure the button stays visible and its listener
                                        // remains in place.
                                        if (saveException == null) {
                                            correspondence.setCompliance("YES");
                                            mComplianceMessage.setText(correspondence.getCompliance());
                                            // The color is set directly here instead of through
                                            // ComplianceUtils.
                                            mComplianceMessage.setTextColor(getContext().getResources().getColor(R.color.secondaryColor));
                                            mEditCompliance.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Installs a new ImageAdapter and the current item listener on the grid, then turns on the
     * grid's expanded mode. With null or empty photos the grid is left as it is. Requires
     * mGridView to be set, that is, it must run after binding has found the views.
     */
    private void initImageAdapter() {
        if (photos != null && photos.size() > 0) {
            ImageAdapter imageAdapter = new ImageAdapter(getContext());
            mGridView.setAdapter(imageAdapter);
            mGridView.setOnItemClickListener(mOnItemClickListener);
            mGridView.setExpanded(true);
        }

    }

    /**
     * Looks up the Maps package in the package manager. A NameNotFoundException means the app is
     * absent and gives false.
     */
    public boolean isGoogleMapsInstalled() {
        try {
            getContext().getPackageManager()
                    .getApplicationInfo("com.google.android.apps.maps", 0 );
            return true;
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the outer card's photos field on every call instead of keeping a copy, so replacing
     * that list changes what the grid shows after a redraw.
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
        public Object getItem(int i) {
            return photos.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every item reports id 0, so item ids can't tell photos apart.
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View view = convertView;

            // A new cell is inflated only when none is recycled; the photo is loaded for the
            // current position every time.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.grid_item_photo, null);
            }
            BezelImageView imageView = (BezelImageView) view.findViewById(R.id.photo);
            // Items are cast to ParseObject, and the image is taken from the ParseFile stored
            // under "location".
            ParseObject photo = (ParseObject) getItem(i);
            // When there is no file or URL, the inflated or recycled cell is returned without
            // starting a load.
            if (photo.getParseFile("location") != null) {
                ParseFile photoObj = photo.getParseFile("location");
                if (photoObj != null && photoObj.getUrl() != null) {
                    String photoUrl = photoObj.getUrl();
                    loadPhoto(photoUrl, imageView);
                }
            }
            return view;
        }
    }

    /**
     * Scales the image to fit inside a square of image_feedback_size on each side, keeping its
     * aspect ratio.
     */
    private void loadPhoto(String photoUrl, ImageView imageView) {
        Picasso.with(getContext())
                .load(photoUrl)
                .resizeDimen(R.dimen.image_feedback_size, R.dimen.image_feedback_size)
                .centerInside()
                .into(imageView);

    }

    /**
     * Returns true when the local function store holds at least one entry for code "129". A new
     * FunctionDB is opened on each call.
     */
    private boolean isActive() {
        boolean value = false;
        FunctionDB db = new FunctionDB(getContext());
        List<Functionality> checkFunctionHeader = db.getAllFunctionsCode("129");

        if (checkFunctionHeader.size() > 0) {
            value = true;
        }

        return value;
    }
}
