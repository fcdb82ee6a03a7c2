/*
 * Draws checked timeline events on a GoogleMap and keeps one MapItem per identifier, in insertion
 * order. Each item holds its polyline or marker and the bounds used to fit the camera. Adding an
 * event replaces any item under the same identifier, then fits the camera to all items; removing
 * can refit to those left. Camera moves go through the fragment's changeCameraWithMaxZoom, sized
 * to the map view minus the paddings the PaddingsGetter reports.
 */
package com.jalberix.wialon_client.ui.fragments.googlemap;

import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.ui.fragments.mapbox.MapboxUtils;
import com.jalberix.wialon_client.ui.views.timeline.OnAttachEventListener;
import com.jalberix.wialon_client.ui.views.timeline.PopupEventEntity;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.maps.LatLngComp;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The events checked in the timeline, on the Google map: a track as a line in the event's color,
 * a fuel fill or theft as a marker with its number. Kept by the event's hash.
 */
class TimelineMapHelper {
    /**
     * Margin kept between the fitted bounds and the edge of the padded area.
     */
    private static final int CAMERA_PADDING_DP = 48;
    private static final float TRACK_WIDTH_DP = 4;
    /**
     * Polylines with a higher z-index are drawn over those with a lower one.
     */
    private static final float TRACK_Z_INDEX = 108;

    interface PaddingsGetter {
        /** The map's paddings {left, top, right, bottom}. */
        int[] getPaddings();
    }

    /**
     * A stored item has exactly one of polyline and marker, and its bounds is never null, because
     * addTimelineEvent stores only items that got bounds.
     */
    private static class MapItem {
        private Polyline polyline;
        private Marker marker;
        private LatLngBounds bounds;

        void setVisible(boolean visible) {
            if (polyline != null) polyline.setVisible(visible);
            if (marker != null) marker.setVisible(visible);
        }

        void remove() {
            if (polyline != null) polyline.remove();
            if (marker != null) marker.remove();
        }
    }

    private final GoogleMapFragment mFragment;
    private final GoogleMap mMap;
    private final PaddingsGetter mPaddingsGetter;
    /**
     * A re-added identifier is removed first, so it moves to the end of the order.
     */
    private final Map<Integer, MapItem> mItems = new LinkedHashMap<>();

    TimelineMapHelper(GoogleMapFragment fragment, GoogleMap map, PaddingsGetter paddingsGetter) {
        mFragment = fragment;
        mMap = map;
        mPaddingsGetter = paddingsGetter;
    }

    int getSize() {
        return mItems.size();
    }

    /** Draws the event, shows all the events and reports to the listener whether it was drawn. */
    void addTimelineEvent(PopupEventEntity entity, int identifier, OnAttachEventListener listener) {
        // The finally block reports the result even if drawing throws, with attached still false.
        // The exception still propagates.
        boolean attached = false;
        try {
            Event event = entity.getEvent();
            MapItem item = new MapItem();
            // A fill or theft is a single point at event.from, with y as latitude and x as
            // longitude.
            if (event.timelineState == Event.ST_FILLED || event.timelineState == Event.ST_THEFT) {
                LatLng point = new LatLng(event.from.y, event.from.x);
                Drawable background = UIUtils.tintColorMutate(VectorDrawableCompat.create(
                        mFragment.getResources(), R.drawable.ic_timeline_marker, null), entity.getEventColor());
                // Anchor (0.5, 1) pins the bitmap's bottom centre to the point. The bitmap is the
                // tinted background at 1.5 times its size, with the marker index in its head.
                item.marker = mMap.addMarker(new MarkerOptions().position(point).anchor(0.5f, 1f)
                        .icon(BitmapDescriptorFactory.fromBitmap(MapboxUtils.getTimelineMarkerBitmap(
                                background, String.valueOf(entity.getMarkerIndex()), 1.5f))));
                // A one-point bounds, so the camera fit works the same way as for a track.
                item.bounds = new LatLngBounds(point, point);
            } else if (event.trackCoordinates != null && event.trackCoordinates.size() > 0) {
                LatLngComp track = event.trackCoordinates;
                item.polyline = mMap.addPolyline(new PolylineOptions().addAll(track.getGoogleList())
                        .color(entity.getEventColor()).width(UIUtils.dpToPx(TRACK_WIDTH_DP)).zIndex(TRACK_Z_INDEX));
                // The track's min/max corners: points over latitudes 50.1–50.3 and longitudes
                // 30.2–30.6 give SW (50.1, 30.2) and NE (50.3, 30.6).
                item.bounds = new LatLngBounds(new LatLng(track.getMinLat(), track.getMinLon()),
                        new LatLng(track.getMaxLat(), track.getMaxLon()));
            }
            if (item.bounds != null) {
                // Removes the earlier drawing under this identifier without a camera move, since
                // showMapItems refits right after.
                removeTimelineEvent(false, identifier, false);
                mItems.put(identifier, item);
                showMapItems();
                attached = true;
            }
        } finally {
            listener.onEventAttached(attached);
        }
    }

    /** Removes one event (by its hash) or all; with updateCamera the rest are fitted in the view. */
    void removeTimelineEvent(boolean removeAll, int entityHash, boolean updateCamera) {
        // Iterator removal lets entries be deleted while the map is being walked.
        Iterator<Map.Entry<Integer, MapItem>> iterator = mItems.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, MapItem> entry = iterator.next();
            // The Integer key is unboxed, so the identifiers are compared by value.
            if (removeAll || entry.getKey() == entityHash) {
                entry.getValue().remove();
                iterator.remove();
            }
        }
        // With no items left, the camera stays where it is.
        if (updateCamera && !mItems.isEmpty()) {
            showMapItems();
        }
    }

    /** Shows all the events and fits them in the view. */
    void showMapItems() {
        LatLngBounds bounds = null;
        for (MapItem item : mItems.values()) {
            item.setVisible(true);
            // The bounds grow by each item's corners: a marker at (10, 20) plus a track over (11,
            // 21)–(12, 22) gives (10, 20)–(12, 22).
            bounds = bounds == null ? item.bounds
                    : bounds.including(item.bounds.southwest).including(item.bounds.northeast);
        }
        if (bounds != null) {
            moveCamera(bounds);
        }
    }

    void hideMapItems() {
        for (MapItem item : mItems.values()) {
            item.setVisible(false);
        }
    }

    void centerOnEvent(PopupEventEntity entity) {
        // Looks the item up by the event's hash code, so it finds only an item stored under that
        // value. Otherwise nothing moves.
        MapItem item = mItems.get(entity.getEvent().getHashCode());
        if (item != null) {
            moveCamera(item.bounds);
        }
    }

    /** Fits the bounds into the part of the map view that its paddings leave. */
    private void moveCamera(LatLngBounds bounds) {
        int[] paddings = mPaddingsGetter.getPaddings();
        View view = mFragment.getView();
        DisplayMetrics metrics = mFragment.getResources().getDisplayMetrics();
        // Falls back to the screen size while the view is unmeasured or absent. A 1080 px view
        // with left 0 and right 200 paddings leaves 880 px.
        int width = (view != null && view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels)
                - paddings[0] - paddings[2];
        int height = (view != null && view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels)
                - paddings[1] - paddings[3];
        // The bounds are fitted to that width and height with the 48 dp margin, and true is passed
        // on to the fragment.
        mFragment.changeCameraWithMaxZoom(CameraUpdateFactory.newLatLngBounds(bounds, width, height,
                (int) UIUtils.dpToPx(CAMERA_PADDING_DP)), true);
    }
}
