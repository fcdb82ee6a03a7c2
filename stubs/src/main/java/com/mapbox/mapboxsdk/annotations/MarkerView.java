/*
 * Stand-in for the Mapbox Android SDK (its native renderer cannot load here): a marker drawn as a
 * view, placed by its anchor (fractions of the icon) and turned by its rotation.
 */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerView extends Marker {
    private final float mAnchorU;
    private final float mAnchorV;
    private final boolean mFlat;
    private float mRotation;

    MarkerView(LatLng position, Icon icon, float anchorU, float anchorV, boolean flat, float rotation) {
        super(position, icon);
        mAnchorU = anchorU;
        mAnchorV = anchorV;
        mFlat = flat;
        mRotation = rotation;
    }

    public float getAnchorU() {
        return mAnchorU;
    }

    public float getAnchorV() {
        return mAnchorV;
    }

    public boolean isFlat() {
        return mFlat;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }
}
