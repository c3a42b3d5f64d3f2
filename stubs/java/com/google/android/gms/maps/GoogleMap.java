/*
 * Stand-in for Google Play services' GoogleMap (com.google.android.gms.maps.GoogleMap), written
 * from the app's calls: keeps the markers, polylines, circles and camera position the app sets,
 * and has its MapView draw them.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    /** Largest zoom the camera goes to. */
    static final float MAX_ZOOM = 21f;

    private final MapView mMapView;
    private final UiSettings mUiSettings = new UiSettings();
    final List<MarkerOptions> markers = new ArrayList<>();
    final List<PolylineOptions> polylines = new ArrayList<>();
    final List<CircleOptions> circles = new ArrayList<>();
    LatLng cameraTarget = new LatLng(0, 0);
    float cameraZoom = 2f;

    GoogleMap(MapView mapView) {
        mMapView = mapView;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * Removes every marker, polyline and circle.
     */
    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
        mMapView.invalidate();
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        mMapView.invalidate();
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        mMapView.invalidate();
    }

    public void addCircle(CircleOptions options) {
        circles.add(options);
        mMapView.invalidate();
    }

    /**
     * Moves the camera. Bounds are fitted into the map view's current size less the padding on
     * each side, centred on the middle of the bounds.
     */
    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            cameraTarget = update.target;
            cameraZoom = Math.min(MAX_ZOOM, update.zoom);
        } else {
            LatLng sw = update.bounds.southwest;
            LatLng ne = update.bounds.northeast;
            cameraTarget = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
            // World size at zoom 0 is 1, so the bounds' extent in world units at zoom 0 is:
            double dx = MapView.worldX(ne.longitude) - MapView.worldX(sw.longitude);
            double dy = MapView.worldY(sw.latitude) - MapView.worldY(ne.latitude);
            double fit = Math.min((mMapView.getWidth() - 2 * update.padding) / (MapView.TILE * dx),
                    (mMapView.getHeight() - 2 * update.padding) / (MapView.TILE * dy));
            cameraZoom = (float) Math.min(MAX_ZOOM, fit > 0 ? Math.log(fit) / Math.log(2) : 0);
        }
        mMapView.invalidate();
    }
}
