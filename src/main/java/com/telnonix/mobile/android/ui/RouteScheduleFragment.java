/*
 * Draws one day's schedule on a Google map: a marker for each store that has a location and a line
 * through them in list order. drawRoute does the drawing and runs whenever either the map
 * (onMapReady) or the target list (setScheduleTargets) arrives, drawing only once both are
 * present. The MapView is created in onCreateView, and the fragment forwards its lifecycle calls
 * to it, as MapView requires.
 */
package com.telnonix.mobile.android.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.parse.ParseGeoPoint;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.ScheduleTarget;

import java.util.ArrayList;

/**
 * The schedule's map view: the selected day's stores as numbered markers in visiting order
 * (the targets come ordered by position), joined by the route line.
 */
public class RouteScheduleFragment extends BaseFragment implements OnMapReadyCallback {

    private MapView mMapView;
    private GoogleMap mMap;
    private ArrayList<ScheduleTarget> mScheduleTargets;

    @Override
    public int getTitleResourceId() {
        return R.string.title_schedule_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_route_schedule, container, false);
        mMapView = (MapView) root.findViewById(R.id.route_map);
        mMapView.onCreate(savedInstanceState);
        // Asynchronous: onMapReady runs later, so targets set before then are held and drawn
        // there.
        mMapView.getMapAsync(this);
        return root;
    }

    /**
     * May be called before the map is ready and with null (no targets): the route is drawn as soon
     * as both are there.
     */
    public void setScheduleTargets(ArrayList<ScheduleTarget> scheduleTargets) {
        mScheduleTargets = scheduleTargets;
        drawRoute();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        drawRoute();
    }

    private void drawRoute() {
        if (mMap == null) {
            return;
        }
        // Clearing first keeps repeated calls from stacking markers and lines; with null targets
        // the map is left empty.
        mMap.clear();
        if (mScheduleTargets == null) {
            return;
        }
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        PolylineOptions route = new PolylineOptions().color(Color.BLUE).geodesic(true);
        LatLng last = null;
        int stop = 0;
        for (ScheduleTarget target : mScheduleTargets) {
            Branch branch = target.getBranch();
            ParseGeoPoint point = branch == null ? null : branch.getGeoLocation();
            // Targets without a store, or whose store has no geo point, get no marker and do not
            // count as stops, so the numbers stay consecutive: for targets A (no location), B and
            // C the markers read "1. B" and "2. C".
            if (point == null) {
                continue;
            }
            stop++;
            last = new LatLng(point.getLatitude(), point.getLongitude());
            // Blue marks a target that has a checkout, red one without.
            mMap.addMarker(new MarkerOptions().position(last).title(stop + ". " + branch.getName())
                    .snippet(branch.getAddress())
                    .icon(BitmapDescriptorFactory.defaultMarker(target.getCheckout() != null
                            ? BitmapDescriptorFactory.HUE_BLUE : BitmapDescriptorFactory.HUE_RED)));
            route.add(last);
            bounds.include(last);
        }
        // With two or more stops the line is drawn and the camera fits all markers with 100 pixels
        // of padding; with one stop it centres on it at zoom 15; with no stops the camera is not
        // moved.
        if (stop > 1) {
            mMap.addPolyline(route);
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100));
        } else if (stop == 1) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(last, 15));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onCreateView may not have run, leaving no MapView to destroy.
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }
}
