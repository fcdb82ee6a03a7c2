package com.jalberix.wialon_client.model.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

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
        Bitmap bitmap = mRawClusterBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * mDensity);
        new Canvas(bitmap).drawText(String.valueOf(mUnitMarkers.size()), bitmap.getWidth() / 2f,
                (bitmap.getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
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
