/*
 * Stand-in for Google Play services' CircleOptions
 * (com.google.android.gms.maps.model.CircleOptions), written from the app's calls: a circle with a
 * radius in metres.
 */
package com.google.android.gms.maps.model;

import android.graphics.Color;

public final class CircleOptions {

    private LatLng mCenter;
    private double mRadius;
    private int mFillColor = Color.TRANSPARENT;
    private int mStrokeColor = Color.BLACK;

    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public double getRadius() {
        return mRadius;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }
}
