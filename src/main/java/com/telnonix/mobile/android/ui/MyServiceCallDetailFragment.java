/*
 * Shows one service call's details as text and marks its branch on an embedded map. The caller
 * must call setServiceCall before the view is created, because onCreateView reads the call at once
 * to fill every text field. The fragment forwards its lifecycle events to the MapView. Once the
 * map is ready, onMapReady sets up the controls and draws the branch marker. The map field is the
 * state shared between onMapReady and addMarkersToMap.
 */
package com.telnonix.mobile.android.ui;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.ServiceCall;

public class MyServiceCallDetailFragment extends BaseFragment implements OnMapReadyCallback {
    /**
     * Supplied through setServiceCall, never loaded here; if it is still null when the view is
     * created, onCreateView throws at its first read.
     */
    private ServiceCall mServiceCall;
    TextView serviceCall, customer, address, reportedBy, reportedFault, serialNumber, itemNumber, technician, hotline, poNumber, promisedDate,
            arrivedAt, completedAt, kmTraveled, partsUsed, partsRequested, hotlineNotes, meterReading;
    /**
     * Stays null until onMapReady runs, and addMarkersToMap does nothing while it is null.
     */
    private GoogleMap map;

    public ServiceCall getServiceCall() {
        return mServiceCall;
    }

    public void setServiceCall(ServiceCall mServiceCall) {
        this.mServiceCall = mServiceCall;
    }

    @Override
    public int getTitleResourceId() {
        return R.string.servic_title;
    }

    /**
     * The fragment's map view.
     */
    protected MapView mMapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.fragment_my_service_call_detail, container, false);
        mMapView = (MapView) root.findViewById(R.id.map_view);
        // A MapView must receive onCreate with the saved state before use; onResume, onPause,
        // onDestroy and onLowMemory below pass on the remaining lifecycle calls.
        mMapView.onCreate(savedInstanceState);

        serviceCall = (TextView) root.findViewById(R.id.service_call_value);
        customer = (TextView) root.findViewById(R.id.customer_value);
        address = (TextView) root.findViewById(R.id.address_value);
        reportedBy = (TextView) root.findViewById(R.id.reported_by_value);
        reportedFault = (TextView) root.findViewById(R.id.reported_fault_value);
        serialNumber = (TextView) root.findViewById(R.id.serial_number_value);
        itemNumber = (TextView) root.findViewById(R.id.item_number_value);
        technician = (TextView) root.findViewById(R.id.technician_value);

        hotlineNotes = (TextView) root.findViewById(R.id.hotline_notes_value);
        poNumber = (TextView) root.findViewById(R.id.po_number_value);
        promisedDate = (TextView) root.findViewById(R.id.promised_date_value);
        arrivedAt = (TextView) root.findViewById(R.id.arrived_at_value);
        completedAt = (TextView) root.findViewById(R.id.completed_at_value);
        kmTraveled = (TextView) root.findViewById(R.id.km_traveled_value);
        hotline = (TextView) root.findViewById(R.id.hotline_value);
        meterReading = (TextView) root.findViewById(R.id.meter_reading_value);
        partsUsed = (TextView) root.findViewById(R.id.parts_used_value);
        partsRequested = (TextView) root.findViewById(R.id.parts_requested_value);

        // Prints the call number after a hash sign, so call 42 shows as "#42".
        serviceCall.setText("#" + mServiceCall.getCallNumber());
        // Prefixing with "" turns null fields into the text "null" instead of failing. The
        // technician, though, is dereferenced first, so it must be non-null.
        customer.setText("" + (mServiceCall.getBranch() != null ? mServiceCall.getBranch().getName() : null));
        address.setText("" + mServiceCall.getAddressId());
        reportedBy.setText("" + mServiceCall.getReportedBy());
        reportedFault.setText("" + mServiceCall.getReportedFault());
        serialNumber.setText("" + mServiceCall.getSerialNumber());
        itemNumber.setText("" + mServiceCall.getItemNumber());
        technician.setText("" + mServiceCall.getTechnician().getUsername());

        hotlineNotes.setText("" + mServiceCall.getHotlineNotes());
        poNumber.setText("" + mServiceCall.getPurchaseOrderNumber());
        promisedDate.setText("" + mServiceCall.getPromiseDate());
        arrivedAt.setText("" + mServiceCall.getArrivedAt());
        completedAt.setText("" + mServiceCall.getCompletedAt());
        kmTraveled.setText("" + mServiceCall.getKmTravelled());
        hotline.setText("" + mServiceCall.getHotline());
        meterReading.setText("" + mServiceCall.getBlackAndWhiteMeterReading());

        partsUsed.setText("" + mServiceCall.getPartsUsed());
        partsRequested.setText("" + mServiceCall.getPartsRequested());

        // The map is only requested while the fragment is attached; otherwise onMapReady is never
        // called for this view and no marker appears.
        if (isAdded()) {
            mMapView.getMapAsync(this);
        }

        return root;
    }

    /**
     * Redraws from scratch: clearing first keeps repeated calls from stacking duplicate markers.
     * With no branch, or a branch without a geolocation, the map is left empty and the camera is
     * not moved.
     */
    private void addMarkersToMap() {
        if (map != null) {

            // clear the map
            map.clear();
            // add a marker for the branch
            Branch branch = mServiceCall.getBranch();

            Location branchLocation = new Location("branchLocation");


            if (branch != null && branch.getGeoLocation() != null) {
                // set data, and add markers .
                LatLng branchLatLng  = new LatLng(branch.getGeoLocation().getLatitude(), branch.getGeoLocation().getLongitude());
                branchLocation.setLatitude(branchLatLng.latitude);
                branchLocation.setLongitude(branchLatLng.longitude);
                // The marker has an empty title, and its snippet carries the branch address, drawn
                // with the default marker tinted blue.
                map.addMarker(new MarkerOptions()
                        .position(branchLatLng)
                        .title("")
                        .snippet(branch.getAddress())
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
                // Centres the camera on the branch at zoom level 14 without animation.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(branchLatLng, 14));
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without this forwarding the map would not resume rendering when the fragment comes back
        // to the foreground.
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

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        if (map != null) {

            // Hides the my-location and zoom buttons but keeps touch gestures, so the user can
            // still pan and pinch to zoom around the marker.
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setAllGesturesEnabled(true);

            // Markers are drawn only here, once the map exists, because addMarkersToMap skips its
            // work while the map is null.
            addMarkersToMap();
            MapsInitializer.initialize(this.getActivity());
        }
    }


}
