/*
 * Shows one application's details in a scrolling card, with a small fixed map of the user and a
 * branch. onActivityCreated binds the views, starts loading the map and requests the record
 * through CloudService. The record callback fills the card. onMapReady and setLocation both call
 * addMarkersToMap, which draws only once both the map and a location are present. For its marker
 * to appear, branch must be set before the location or the map arrives. applicationId must be set
 * before the fragment's activity is created.
 */
package com.telnonix.mobile.android.ui;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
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
import com.parse.ParseException;
import com.parse.ParseObject;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.interfaces.ParseObjectCallbackListener;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.service.CloudService;
import com.telnonix.mobile.android.util.DateUtils;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.HashMap;
import java.util.List;

public class ApplicationDetailFragment extends BaseFragment implements OnMapReadyCallback{

    private static final String TAG = LogUtils.makeLogTag(ApplicationDetailFragment.class);
    private TextView mApplicationNumber;
    private TextView mCurrentStatus;
    private TextView mWorkStatus;
    private TextView mApplicationStart;
    private TextView mApprovalDate;
    private TextView mDeclineDate;
    private TextView mReferralReason;
    private TextView mProduct;
    private TextView mStoreCode;
    private TextView mStore;
    private TextView mRsaId;
    private TextView mApplicant;
    private TextView mOnlineStoreCode;
    private TextView mOnlineSalesConsultant;
    private LinearLayout progressBar;
    private ScrollView cardScrollview;
    /**
     * Set in onActivityCreated; the lifecycle overrides below forward each callback to it and
     * assume it is non-null.
     */
    protected MapView mMapView;
    /**
     * Last non-null location passed to setLocation; while it is null addMarkersToMap only clears
     * the map.
     */
    private Location location;
    /**
     * Numeric id held as text; getApplication parses it with Integer.parseInt, so a null or
     * non-numeric value throws when the request is made.
     */
    private String applicationId;
    private Branch branch;

    /**
     * Statuses, matched ignoring case, that switch the current status text to the progress-bar
     * colour.
     */
    private static final String FINAL_APPROVAL = "Final Approval";
    private static final String ACTIVATED = "Activated";
    private static final String FIRST_PURCHASE = "First Purchase";

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public Branch getBranch() {
        return branch;
    }

    public void setBranch(Branch branch) {
        this.branch = branch;
    }

    /**
     * Set by onMapReady and null until then, so a location that arrives first is stored and drawn
     * later, when the map becomes ready.
     */
    private GoogleMap map;

    /**
     * A null location is ignored and any earlier one is kept; a non-null one is stored and the map
     * is redrawn at once if it is ready.
     */
    public void setLocation(Location location) {
        if(location != null){
            this.location = location;
            addMarkersToMap();
        }
    }

    public ApplicationDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_application_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views are looked up through the activity rather than the fragment's own view, so
        // they must already be in the activity's hierarchy when this runs.
        mApplicationNumber = (TextView) getActivity().findViewById(R.id.application_number);
        mCurrentStatus = (TextView) getActivity().findViewById(R.id.application_status);
        mWorkStatus = (TextView) getActivity().findViewById(R.id.work_status);
        mApplicationStart = (TextView) getActivity().findViewById(R.id.application_start);
        mApprovalDate = (TextView) getActivity().findViewById(R.id.approval_date);
        mDeclineDate = (TextView) getActivity().findViewById(R.id.decline_date);
        mReferralReason = (TextView) getActivity().findViewById(R.id.referral_reason);
        mProduct = (TextView) getActivity().findViewById(R.id.product);
        mStoreCode = (TextView) getActivity().findViewById(R.id.store_code);
        mStore = (TextView) getActivity().findViewById(R.id.store);
        mRsaId = (TextView) getActivity().findViewById(R.id.rsa_id);
        mApplicant = (TextView) getActivity().findViewById(R.id.applicant);
        mOnlineStoreCode = (TextView) getActivity().findViewById(R.id.online_store_code);
        mOnlineSalesConsultant = (TextView) getActivity().findViewById(R.id.online_sale_consultant);

        progressBar = (LinearLayout) getActivity().findViewById(R.id.progress_status);
        cardScrollview = (ScrollView) getActivity().findViewById(R.id.card_scrollview);

        mMapView = (MapView) getActivity().findViewById(R.id.map_view);
        // The MapView must receive onCreate before getMapAsync; onMapReady is called later, once
        // the map is available.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
        // Started only after every view above is bound, because the result callback writes
        // straight into them.
        getApplication();
    }


    @Override
    public int getTitleResourceId() {
        return R.string.application_detail;
    }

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
     * Rebuilds the map from scratch: clear removes earlier markers, lines and circles, so repeated
     * calls do not pile them up. If the branch has a geolocation, both points are shown and joined
     * by a line; otherwise the camera centres on the user at zoom 14.
     */
    private void addMarkersToMap() {
        if (map != null) {
            map.clear();
            if (location!=null) {
                final LatLng userLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                map.addMarker(new MarkerOptions()
                        .position(userLatLng)
                        .title("My location")
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                if(branch != null && branch.getGeoLocation() != null) {
                    final LatLng branchLatLng = new LatLng(branch.getGeoLocation().getLatitude(), branch.getGeoLocation().getLongitude());
                    Location userLocation = new Location("userLocation");
                    userLocation.setLatitude(userLatLng.latitude);
                    userLocation.setLongitude(userLatLng.longitude);
                    Location branchLocation = new Location("branchLocation");
                    branchLocation.setLatitude(branchLatLng.latitude);
                    branchLocation.setLongitude(branchLatLng.longitude);
                    // Straight-line distance in metres between user and branch, computed once so
                    // the layout callback can read it as a final value.
                    final float nonMutableDistance = userLocation.distanceTo(branchLocation);
                    map.addMarker(new MarkerOptions()
                            .position(branchLatLng)
                            .title(branch.getName())
                            .snippet(branch.getAddress())
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
                    // Fitting bounds needs the map view to have a size, so the line, circle and
                    // camera move wait for the next global layout; if the observer is no longer
                    // alive, they are skipped.
                    if(mMapView.getViewTreeObserver().isAlive()) {
                        mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                LatLngBounds.Builder bld = new LatLngBounds.Builder();

                                bld.include(userLatLng);
                                bld.include(branchLatLng);
                                PolylineOptions polylineOptions = new PolylineOptions();
                                polylineOptions.add(userLatLng);
                                polylineOptions.add(branchLatLng);
                                polylineOptions.color(Color.GRAY);
                                polylineOptions.geodesic(true);
                                polylineOptions.width(5);
                                map.addPolyline(polylineOptions);
                                // At a distance beyond 2000 m, for example 3500 m, a circle with a
                                // 2000 m radius is drawn around the branch; at 1500 m none is
                                // drawn.
                                if(nonMutableDistance > 2000){

                                    CircleOptions circleOptions = new CircleOptions().center(branchLatLng).radius(2000).fillColor(0x595DAF14).strokeColor(Color.TRANSPARENT);
                                    map.addCircle(circleOptions);
                                }
                                LatLngBounds bnds = bld.build();

                                // The 50 pixel padding keeps both markers clear of the map edges.
                                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bnds, 50));

                                // Removed after the first call, so later layouts do not add
                                // another line or move the camera again.
                                mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        });
                    }
                }else
                    //Update map to center user location
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, 14));
            }
        }
    }
    /**
     * Requests the record by numeric id; of the listener's callbacks, only the record result and
     * the error act, and the rest are no-ops.
     */
    private void getApplication() {
        ParseObjectCallbackListener parseListener = new ParseObjectCallbackListener() {
            @Override
            public void onParseAsyncTaskComplete(HashMap<String, List<ParseObject>> object) {
                Log.d("APPLICATION_DETAIL", object.toString());
                progressBar.setVisibility(View.GONE);
                cardScrollview.setVisibility(View.VISIBLE);
                // Takes the first object under the "application" key; a missing key or an empty
                // list throws here, after the spinner has already been hidden.
                ParseObject entry = object.get("application").get(0);

                // Each field is written only when the record has its key, so absent keys leave the
                // layout's default text; an empty value shows as N/A.
                if (entry.has("applicationNumber")){
                    // String.valueOf lets the number be stored as a non-string type; the other
                    // fields are cast to String.
                    mApplicationNumber.setText(displayText(String.valueOf(entry.get("applicationNumber"))));
                }
                if (entry.has("currentStatus")){
                    mCurrentStatus.setText(displayText((String) entry.get("currentStatus")));
                }
                if (entry.has("workStatus")){
                    mWorkStatus.setText(displayText((String) entry.get("workStatus")));
                }
                if (entry.has("applicationStart")){
                    // Dates are reformatted by DateUtils.newFormatDate before the empty check in
                    // displayText.
                    mApplicationStart.setText(displayText(DateUtils.newFormatDate((String) entry.get("applicationStart"))));
                }
                if (entry.has("approvalDate")){
                    mApprovalDate.setText(displayText(DateUtils.newFormatDate((String) entry.get("approvalDate"))));
                }
                if (entry.has("declineDate")){
                    mDeclineDate.setText(displayText(DateUtils.newFormatDate((String) entry.get("declineDate"))));
                }
                if (entry.has("reason")){
                    mReferralReason.setText(displayText((String) entry.get("reason")));
                }
                if (entry.has("product")){
                    mProduct.setText(displayText((String) entry.get("product")));
                }
                if (entry.has("storeCode")){
                    mStoreCode.setText(displayText((String) entry.get("storeCode")));
                }
                if (entry.has("store")){
                    mStore.setText(displayText((String) entry.get("store")));
                }
                if (entry.has("rsaId")){
                    mRsaId.setText(displayText((String) entry.get("rsaId")));
                }
                if (entry.has("applicant")){
                    mApplicant.setText(displayText((String) entry.get("applicant")));
                }
                if (entry.has("onlineStoreCode")){
                    mOnlineStoreCode.setText(displayText((String) entry.get("onlineStoreCode")));
                }
                if (entry.has("onlineSalesConsultant")){
                    mOnlineSalesConsultant.setText(displayText((String) entry.get("onlineSalesConsultant")));
                }
                String mStatus = (String) entry.get("currentStatus");
                // A case-insensitive match, for example "activated", recolours the status; any
                // other or missing status keeps the default colour.
                if(mStatus != null && (mStatus.equalsIgnoreCase(FINAL_APPROVAL) || mStatus.equalsIgnoreCase(ACTIVATED) || mStatus.equalsIgnoreCase(FIRST_PURCHASE))){
                    mCurrentStatus.setTextColor(mCurrentStatus.getContext().getResources().getColor(R.color.custom_progress_bar_color));
                }
            }

            @Override
            public void onParseAsyncTaskListComplete(List<HashMap<String,Object>> object) {
                //nothing to be done
            }

            @Override
            public void onParseAsyncTaskMapComplete(HashMap<String,List<HashMap<String,Object>>> object) {
                //nothing to be done
            }

            @Override
            public void onParseAsyncTaskError(ParseException e) {
                // Errors are logged and shown briefly. The progress bar is hidden and the details
                // card stays hidden.
                LogUtils.LOGD(TAG, e.getLocalizedMessage());
                progressBar.setVisibility(View.GONE);
                // String.valueOf turns a null message into the text "null" instead of failing.
                Toast.makeText(progressBar.getContext(), String.valueOf(e.getLocalizedMessage()), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onParseAsyncTaskBooleanComplete(Boolean object) {
                //nothing to be done
            }
        };
        CloudService.getApplicationById(getActivity(), parseListener,Integer.parseInt(getApplicationId()));
    }
    /**
     * Returns the display text: "N/A" for an empty string, otherwise s
     * unchanged. A null argument throws.
     */
    private String displayText(String s){
        return s.equals("") ? "N/A": s;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before configuring, so addMarkersToMap can see it.
        map = googleMap;
        if (map != null) {
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            // With gestures and controls off, the view works as a fixed preview framed only by
            // addMarkersToMap.
            map.getUiSettings().setAllGesturesEnabled(false);
            MapsInitializer.initialize(getActivity());
        }
        // Draws now in case setLocation already ran before the map was ready.
        addMarkersToMap();
    }
}
