// Stand-in for Google Play services maps (its renderer can't run here): a line kept in its map's
// list; remove() takes it out of that list.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {
    private final Collection<? super Polyline> mOwner;
    private List<LatLng> mPoints;
    private final int mColor;
    private final float mZIndex;

    public Polyline(PolylineOptions options, Collection<? super Polyline> owner) {
        mOwner = owner;
        mPoints = new ArrayList<>(options.mPoints);
        mColor = options.mColor;
        mZIndex = options.mZIndex;
    }

    public void remove() {
        mOwner.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
    }

    public int getColor() {
        return mColor;
    }

    public float getZIndex() {
        return mZIndex;
    }

    /** A hidden line differs only when drawn; nothing is drawn here, so only the call is kept. */
    public void setVisible(boolean visible) {
    }
}
