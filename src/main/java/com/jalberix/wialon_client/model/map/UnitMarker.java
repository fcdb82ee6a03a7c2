package com.jalberix.wialon_client.model.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalberix.wialon_client.utils.BitmapUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A unit on the Google map: the options its marker is added with (kept up to date, so the marker
 * can be added again), its live marker and name label, and its icon once Picasso has loaded it.
 * A loaded icon is drawn with the movement arrow around it, turned by the course.
 */
public class UnitMarker implements Target {

    private static final AtomicLong sCount = new AtomicLong();

    private final Context mContext;
    private final MarkerOptions mMarkerOptions;
    private final Bitmap mMovementArrow;
    private final long mNumber = sCount.incrementAndGet();
    private MarkerOptions mNameMarkerOptions;
    private Marker mMarker;
    private Marker mNameMarker;
    private Bitmap mIcon;
    private float mCourse;
    private boolean mShowArrow;

    public UnitMarker(Context ctx, MarkerOptions markerOptions, Bitmap movementArrow, MarkerOptions nameMarkerOptions) {
        mContext = ctx;
        mMarkerOptions = markerOptions;
        mMovementArrow = movementArrow;
        mNameMarkerOptions = nameMarkerOptions;
    }

    public void setPosition(LatLng latLng) {
        mMarkerOptions.position(latLng);
        if (mMarker != null) {
            mMarker.setPosition(latLng);
        }
        if (mNameMarkerOptions != null) {
            mNameMarkerOptions.position(latLng);
        }
        if (mNameMarker != null) {
            mNameMarker.setPosition(latLng);
        }
    }

    public LatLng getLatLng() {
        return mMarkerOptions.getPosition();
    }

    public void setRotation(float rotation) {
        mMarkerOptions.rotation(rotation);
        if (mMarker != null) {
            mMarker.setRotation(rotation);
        }
    }

    /**
     * Draws the arrow at this course around the loaded icon, or leaves it out. Without an icon the
     * values are kept until one comes.
     */
    public void updateDirectionAndVisibility(float course, boolean showArrow) {
        mCourse = course;
        mShowArrow = showArrow;
        applyIcon();
    }

    private void applyIcon() {
        if (mIcon == null) {
            return;
        }
        Bitmap bitmap = BitmapUtils.getIconWithArrow(mIcon, mMovementArrow, mCourse, mShowArrow);
        mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        if (mMarker != null) {
            mMarker.setIcon(mMarkerOptions.getIcon());
        }
    }

    /** The options the unit's marker is added with (the same object each time). */
    public MarkerOptions getMarkerOptions(Context context) {
        return mMarkerOptions;
    }

    public Marker getMarker() {
        return mMarker;
    }

    /** The map marker showing this unit; a marker it replaces is taken off the map. */
    public void setMarker(Marker marker) {
        if (mMarker != null && mMarker != marker) {
            mMarker.remove();
        }
        mMarker = marker;
    }

    public Marker getNameMarker() {
        return mNameMarker;
    }

    public void setNameMarker(Marker nameMarker) {
        if (mNameMarker != null && mNameMarker != nameMarker) {
            mNameMarker.remove();
        }
        mNameMarker = nameMarker;
    }

    public MarkerOptions getNameMarkerOptions() {
        return mNameMarkerOptions;
    }

    public void setNameMarkerOptions(MarkerOptions nameMarkerOptions) {
        mNameMarkerOptions = nameMarkerOptions;
    }

    /** Takes the name label off the map; its options stay. */
    public void removeName() {
        if (mNameMarker != null) {
            mNameMarker.remove();
            mNameMarker = null;
        }
    }

    /** Takes the unit's marker and name label off the map. */
    public void remove() {
        if (mMarker != null) {
            mMarker.remove();
            mMarker = null;
        }
        removeName();
    }

    /** Forgets the loaded icon (and stops a load on its way), so the caller's shape is used. */
    public void removeIcon() {
        Picasso.with(mContext).cancelRequest(this);
        mIcon = null;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        mIcon = bitmap;
        applyIcon();
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    /** Stable and distinct per marker: clusters are sorted by it and the markers map hashed by it. */
    @Override
    public String toString() {
        return "UnitMarker#" + mNumber;
    }
}
