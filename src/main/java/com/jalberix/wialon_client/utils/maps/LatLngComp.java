package com.jalberix.wialon_client.utils.maps;

import java.util.ArrayList;
import java.util.List;

/**
 * A decoded track with its bounds, handed out as points of either map engine.
 */
public class LatLngComp {
    private final double[] mLats;
    private final double[] mLons;
    private final int mSize;
    private double mMinLat;
    private double mMinLon;
    private double mMaxLat;
    private double mMaxLon;

    /** The first size entries of the two arrays are the points. */
    public LatLngComp(double[] lats, double[] lons, int size) {
        mLats = lats;
        mLons = lons;
        mSize = size;
        for (int i = 0; i < size; i++) {
            if (i == 0 || lats[i] < mMinLat) mMinLat = lats[i];
            if (i == 0 || lats[i] > mMaxLat) mMaxLat = lats[i];
            if (i == 0 || lons[i] < mMinLon) mMinLon = lons[i];
            if (i == 0 || lons[i] > mMaxLon) mMaxLon = lons[i];
        }
    }

    public int size() {
        return mSize;
    }

    /** A new list each call; the caller may change it. */
    public List<com.google.android.gms.maps.model.LatLng> getGoogleList() {
        List<com.google.android.gms.maps.model.LatLng> list = new ArrayList<>(mSize);
        for (int i = 0; i < mSize; i++) {
            list.add(new com.google.android.gms.maps.model.LatLng(mLats[i], mLons[i]));
        }
        return list;
    }

    /** A new list each call; the caller may change it. */
    public List<com.mapbox.mapboxsdk.geometry.LatLng> getMapboxList() {
        List<com.mapbox.mapboxsdk.geometry.LatLng> list = new ArrayList<>(mSize);
        for (int i = 0; i < mSize; i++) {
            list.add(new com.mapbox.mapboxsdk.geometry.LatLng(mLats[i], mLons[i]));
        }
        return list;
    }

    public double getMinLat() {
        return mMinLat;
    }

    public double getMinLon() {
        return mMinLon;
    }

    public double getMaxLat() {
        return mMaxLat;
    }

    public double getMaxLon() {
        return mMaxLon;
    }
}
