package com.jalberix.wialon_client.ui.fragments.mapbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.jalberix.wialon_client.utils.BitmapUtils;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * One marker view on the Mapbox map for one unit (a single cluster, shown as the unit itself) or
 * for a group of nearby units (the group bitmap with their count).
 */
public class UnitMarkerCluster {

    private final List<UnitMarker> mUnitMarkers;
    private final Bitmap mRawClusterBitmap;
    private final float mDensity;
    private MarkerView mMarker;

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
            lat += marker.getLatLng().getLatitude();
            lon += marker.getLatLng().getLongitude();
        }
        return new LatLng(lat / mUnitMarkers.size(), lon / mUnitMarkers.size());
    }

    public MarkerViewOptions getMarkerOptions(Context context) {
        if (isSingle()) {
            return getUnitMarker().getMarkerOptions(context);
        }
        Bitmap bitmap = BitmapUtils.writeInMiddle(mRawClusterBitmap, String.valueOf(mUnitMarkers.size()), 14 * mDensity,
                Typeface.DEFAULT_BOLD);
        return new MarkerViewOptions().position(getLatLng()).anchor(.5f, .5f).icon(IconFactory.getInstance(context).fromBitmap(bitmap));
    }

    /** Keeps the marker view; a single cluster's marker is its unit's marker. */
    public void setClusterMarker(MarkerView marker) {
        mMarker = marker;
        if (isSingle()) {
            getUnitMarker().setMarker(marker);
        }
    }

    public MarkerView getMarker() {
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
