/*
 * Stand-in for the Mapbox Android SDK (its native renderer cannot load here): a line on the map.
 */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

public class Polyline extends Annotation {
    private final List<LatLng> mPoints;
    private final float mWidth;
    private final int mColor;

    Polyline(List<LatLng> points, float width, int color) {
        mPoints = points;
        mWidth = width;
        mColor = color;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public float getWidth() {
        return mWidth;
    }

    public int getColor() {
        return mColor;
    }
}
