/*
 * Stand-in for the Mapbox Android SDK (its native renderer cannot load here): what a new marker is made of.
 */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerOptions {
    private LatLng mPosition;
    private Icon mIcon;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(Icon icon) {
        mIcon = icon;
        return this;
    }

    public Marker getMarker() {
        return new Marker(mPosition, mIcon);
    }
}
