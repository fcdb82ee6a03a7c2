/*
 * Stand-in for the Mapbox Android SDK (its native renderer cannot load here): makes the camera
 * changes the app asks for.
 */
package com.mapbox.mapboxsdk.camera;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;

public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap map) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap map) {
                CameraPosition now = map.getCameraPosition();
                return new CameraPosition(latLng, now.zoom, now.tilt, now.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final double zoom) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap map) {
                CameraPosition now = map.getCameraPosition();
                return new CameraPosition(latLng, zoom, now.tilt, now.bearing);
            }
        };
    }

    /**
     * Fits the bounds, north up, into the map's padded area less {@code padding} pixels on each
     * side. An unmeasured map view keeps the zoom and only centres.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap map) {
                Projection projection = map.getProjection();
                PointF sw = projection.toScreenLocation(new LatLng(bounds.getLatSouth(), bounds.getLonWest()));
                PointF ne = projection.toScreenLocation(new LatLng(bounds.getLatNorth(), bounds.getLonEast()));
                int[] mapPadding = map.getPadding();
                float width = map.getUiSettings().getWidth() - mapPadding[0] - mapPadding[2] - 2 * padding;
                float height = map.getUiSettings().getHeight() - mapPadding[1] - mapPadding[3] - 2 * padding;
                LatLng center = projection.fromScreenLocation(new PointF((sw.x + ne.x) / 2, (sw.y + ne.y) / 2));
                double zoom = map.getCameraPosition().zoom;
                if (width > 0 && height > 0) {
                    zoom = projection.calculateZoom(Math.min(width / Math.abs(ne.x - sw.x), height / Math.abs(sw.y - ne.y)));
                }
                return new CameraPosition(center, zoom, 0, 0);
            }
        };
    }
}
