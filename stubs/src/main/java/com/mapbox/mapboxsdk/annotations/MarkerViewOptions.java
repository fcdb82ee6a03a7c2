/*
 * Stand-in for the Mapbox Android SDK (its native renderer cannot load here): what a new marker view
 * is made of; the anchor defaults to the middle of the icon's bottom edge.
 */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerViewOptions {
    private LatLng mPosition;
    private Icon mIcon;
    private float mAnchorU = 0.5f;
    private float mAnchorV = 1f;

    public MarkerViewOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerViewOptions icon(Icon icon) {
        mIcon = icon;
        return this;
    }

    public MarkerViewOptions anchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        return this;
    }

    /** Flat and turned views differ only when drawn; nothing is drawn here, so only the calls are kept. */
    public MarkerViewOptions flat(boolean flat) {
        return this;
    }

    public MarkerViewOptions rotation(float rotation) {
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public Icon getIcon() {
        return mIcon;
    }

    public MarkerView getMarker() {
        return new MarkerView(mPosition, mIcon, mAnchorU, mAnchorV);
    }
}
