/*
 * Stand-in for the Mapbox Android SDK (its native renderer cannot load here): a marker drawn as a
 * view, placed by its anchor (fractions of the icon).
 */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerView extends Marker {
    private final float mAnchorU;
    private final float mAnchorV;

    MarkerView(LatLng position, Icon icon, float anchorU, float anchorV) {
        super(position, icon);
        mAnchorU = anchorU;
        mAnchorV = anchorV;
    }

    public float getAnchorU() {
        return mAnchorU;
    }

    public float getAnchorV() {
        return mAnchorV;
    }

    /** A view's turn shows only when drawn; nothing is drawn here, so only the call is kept. */
    public void setRotation(float rotation) {
    }
}
