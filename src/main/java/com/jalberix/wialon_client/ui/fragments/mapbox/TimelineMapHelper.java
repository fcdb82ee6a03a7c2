package com.jalberix.wialon_client.ui.fragments.mapbox;

import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.ui.views.timeline.OnAttachEventListener;
import com.jalberix.wialon_client.ui.views.timeline.PopupEventEntity;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.maps.LatLngComp;
import com.mapbox.mapboxsdk.annotations.Annotation;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The events checked in the timeline, on the Mapbox map: a track as a line in the event's color,
 * a fuel fill or theft as a marker with its number. Kept by the event's hash; a hidden event is
 * taken off the map (Mapbox annotations have no visibility) and added again when shown.
 */
class TimelineMapHelper {
    private static final float TRACK_WIDTH_DP = 4;

    interface PaddingsGetter {
        /** The map's paddings {left, top, right, bottom}. */
        int[] getPaddings();
    }

    private class MapItem {
        private MarkerOptions marker;
        private List<LatLng> track;
        private int color;
        private LatLngBounds bounds;
        private Annotation annotation;

        void setVisible(boolean visible) {
            if (visible && annotation == null) {
                annotation = marker != null ? mMap.addMarker(marker) : mMap.addPolylines(Collections.singletonList(
                        new PolylineOptions().addAll(track).color(color).width(UIUtils.dpToPx(TRACK_WIDTH_DP)))).get(0);
            } else if (!visible && annotation != null) {
                annotation.remove();
                annotation = null;
            }
        }
    }

    private final MapboxFragment mFragment;
    private final MapboxMap mMap;
    private final Map<Integer, MapItem> mItems = new LinkedHashMap<>();

    /** The map fits the events into the part that its paddings leave, so the getter is not read. */
    TimelineMapHelper(MapboxFragment fragment, MapboxMap map, PaddingsGetter paddingsGetter) {
        mFragment = fragment;
        mMap = map;
    }

    int getSize() {
        return mItems.size();
    }

    /** Draws the event, shows all the events and reports to the listener whether it was drawn. */
    void addTimelineEvent(PopupEventEntity entity, int identifier, OnAttachEventListener listener) {
        boolean attached = false;
        try {
            Event event = entity.getEvent();
            MapItem item = new MapItem();
            if (event.timelineState == Event.ST_FILLED || event.timelineState == Event.ST_THEFT) {
                LatLng point = new LatLng(event.from.y, event.from.x);
                Drawable background = UIUtils.tintColorMutate(VectorDrawableCompat.create(
                        mFragment.getResources(), R.drawable.ic_timeline_marker, null), entity.getEventColor());
                item.marker = new MarkerOptions().position(point).icon(IconFactory.getInstance(mFragment.getActivity())
                        .fromBitmap(MapboxUtils.getTimelineMarkerBitmap(background, String.valueOf(entity.getMarkerIndex()), 1.5f)));
                item.bounds = new LatLngBounds.Builder().include(point).include(point).build();
            } else if (event.trackCoordinates != null && event.trackCoordinates.size() > 0) {
                LatLngComp track = event.trackCoordinates;
                item.track = track.getMapboxList();
                item.color = entity.getEventColor();
                item.bounds = new LatLngBounds.Builder().include(new LatLng(track.getMinLat(), track.getMinLon()))
                        .include(new LatLng(track.getMaxLat(), track.getMaxLon())).build();
            }
            if (item.bounds != null) {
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
        Iterator<Map.Entry<Integer, MapItem>> iterator = mItems.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, MapItem> entry = iterator.next();
            if (removeAll || entry.getKey() == entityHash) {
                entry.getValue().setVisible(false);
                iterator.remove();
            }
        }
        if (updateCamera && !mItems.isEmpty()) {
            showMapItems();
        }
    }

    /** Shows all the events and fits them in the view. */
    void showMapItems() {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (MapItem item : mItems.values()) {
            item.setVisible(true);
            for (LatLng corner : item.bounds.toLatLngs()) {
                bounds.include(corner);
            }
        }
        if (!mItems.isEmpty()) {
            moveCamera(bounds.build());
        }
    }

    void hideMapItems() {
        for (MapItem item : mItems.values()) {
            item.setVisible(false);
        }
    }

    void centerOnEvent(PopupEventEntity entity) {
        MapItem item = mItems.get(entity.getEvent().getHashCode());
        if (item != null) {
            moveCamera(item.bounds);
        }
    }

    /** Fits the bounds into the part of the map view that its paddings leave, at zoom 16 at most. */
    private void moveCamera(LatLngBounds bounds) {
        mFragment.changeCameraWithMaxZoom(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(),
                mFragment.getBoundsZoomLevel(bounds)), true);
    }
}
