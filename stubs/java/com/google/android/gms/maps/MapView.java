/*
 * Stand-in for Google Play services' MapView (com.google.android.gms.maps.MapView), written from
 * the app's calls: a plain view that draws the markers, polylines and circles of its GoogleMap in
 * a Web Mercator projection around the camera position. No map tiles.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Extends View in this stub, while the Play services MapView is a FrameLayout.
 */
public class MapView extends View {

    /** Size in pixels of the whole world at zoom 0. */
    static final double TILE = 256;
    private static final double EARTH_CIRCUMFERENCE_M = 40075016.686;

    private final GoogleMap mMap = new GoogleMap(this);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE8E4D8);
    }

    /**
     * Empty in this stub, like the other lifecycle methods here; in Play services the host must
     * forward onCreate, onResume, onPause, onDestroy and onLowMemory for the map to work.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    /**
     * Hands the map to the callback on the main thread, after the current call returns.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    /** Longitude to world x in [0, 1). */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to world y in [0, 1), north at 0. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private double scale() {
        return TILE * Math.pow(2, mMap.cameraZoom);
    }

    private float x(LatLng p) {
        return (float) ((worldX(p.longitude) - worldX(mMap.cameraTarget.longitude)) * scale() + getWidth() / 2f);
    }

    private float y(LatLng p) {
        return (float) ((worldY(p.latitude) - worldY(mMap.cameraTarget.latitude)) * scale() + getHeight() / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        for (CircleOptions circle : mMap.circles) {
            LatLng c = circle.getCenter();
            float r = (float) (circle.getRadius() * scale()
                    / (EARTH_CIRCUMFERENCE_M * Math.cos(Math.toRadians(c.latitude))));
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(circle.getFillColor());
            canvas.drawCircle(x(c), y(c), r, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(density);
            mPaint.setColor(circle.getStrokeColor());
            canvas.drawCircle(x(c), y(c), r, mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        for (PolylineOptions line : mMap.polylines) {
            mPaint.setColor(line.getColor());
            mPaint.setStrokeWidth(line.getWidth());
            for (int i = 1; i < line.getPoints().size(); i++) {
                LatLng a = line.getPoints().get(i - 1);
                LatLng b = line.getPoints().get(i);
                canvas.drawLine(x(a), y(a), x(b), y(b), mPaint);
            }
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(12 * density);
        for (MarkerOptions marker : mMap.markers) {
            LatLng p = marker.getPosition();
            float hue = marker.getIcon() != null ? marker.getIcon().getHue() : 0f;
            mPaint.setColor(Color.HSVToColor(new float[]{hue, 1f, 1f}));
            canvas.drawCircle(x(p), y(p), 6 * density, mPaint);
            if (marker.getTitle() != null) {
                mPaint.setColor(Color.BLACK);
                canvas.drawText(marker.getTitle(), x(p) + 8 * density, y(p), mPaint);
            }
        }
    }
}
