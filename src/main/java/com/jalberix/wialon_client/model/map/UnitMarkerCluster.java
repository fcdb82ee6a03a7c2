package com.jalberix.wialon_client.model.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalberix.wialon_client.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One marker on the Google map for one unit (a single cluster, shown as the unit itself) or for a
 * group of nearby units (the group bitmap with their count).
 */
public class UnitMarkerCluster {

    private final List<UnitMarker> mUnitMarkers;
    private final Bitmap mRawClusterBitmap;
    private final float mDensity;
    private Marker mMarker;

    public UnitMarkerCluster(UnitMarker marker, Bitmap rawClusterBitmap, float density) {
        this(new ArrayList<UnitMarker>(), rawClusterBitmap, density);
        mUnitMarkers.add(marker);
    }

    public UnitMarkerCluster(List<UnitMarker> markers, Bitmap rawClusterBitmap, float density) {
        mUnitMarkers = markers;
        mRawClusterBitmap = rawClusterBitmap;
        mDensity = density;
    }

    public boolean isSingle() {
        return mUnitMarkers.size() == 1;
    }

    public UnitMarker getUnitMarker() {
        return mUnitMarkers.get(0);
    }

    public List<UnitMarker> getUnitMarkers() {
        return mUnitMarkers;
    }

    /** The unit's position, or the middle of the group's units. */
    public LatLng getLatLng() {
        if (isSingle()) {
            return getUnitMarker().getLatLng();
        }
        double lat = 0, lon = 0;
        for (UnitMarker marker : mUnitMarkers) {
            lat += marker.getLatLng().latitude;
            lon += marker.getLatLng().longitude;
        }
        return new LatLng(lat / mUnitMarkers.size(), lon / mUnitMarkers.size());
    }

    public MarkerOptions getMarkerOptions(Context context) {
        if (isSingle()) {
            return getUnitMarker().getMarkerOptions(context);
        }
        Bitmap bitmap = BitmapUtils.writeInMiddle(mRawClusterBitmap, String.valueOf(mUnitMarkers.size()), 14 * mDensity,
                Typeface.DEFAULT_BOLD);
        return new MarkerOptions().position(getLatLng()).anchor(.5f, .5f).icon(BitmapDescriptorFactory.fromBitmap(bitmap));
    }

    /** Keeps the map marker; a single cluster's marker is its unit's marker. */
    public void setClusterMarker(Marker marker) {
        mMarker = marker;
        if (isSingle()) {
            getUnitMarker().setMarker(marker);
        }
    }

    public Marker getMarker() {
        return mMarker;
    }

    /** Takes the cluster's marker and its units' name labels off the map. */
    public void remove() {
        if (mMarker != null) {
            mMarker.remove();
        }
        for (UnitMarker marker : mUnitMarkers) {
            if (isSingle()) {
                marker.remove();
            } else {
                marker.removeName();
            }
        }
    }
}
