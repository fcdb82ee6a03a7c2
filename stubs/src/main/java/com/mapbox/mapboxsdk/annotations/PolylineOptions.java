/*
 * Stand-in for the Mapbox Android SDK (its native renderer cannot load here): what a new line is made of.
 */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
    private final List<LatLng> mPoints = new ArrayList<>();

    /** Width and colour show only when drawn; nothing is drawn here, so only the calls are kept. */
    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            mPoints.add(point);
        }
        return this;
    }

    public Polyline getPolyline() {
        return new Polyline(new ArrayList<>(mPoints));
    }
}
