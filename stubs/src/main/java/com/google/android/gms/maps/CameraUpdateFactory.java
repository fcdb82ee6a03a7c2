// Stand-in for Google Play services maps (its renderer can't run here): makes the camera changes the
// app asks for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Each update here can be made before any map exists and is worked out only when applied, whereas
 * Play services needs its maps initialized before this factory is used.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return position;
            }
        };
    }

    /** Keeps what is not given: a null target, a NaN zoom; zoomBy is added to the zoom. */
    private static CameraUpdate change(final LatLng target, final float zoom, final float zoomBy) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                CameraPosition now = map.getCameraPosition();
                return new CameraPosition(target != null ? target : now.target, (Float.isNaN(zoom) ? now.zoom : zoom) + zoomBy,
                        now.tilt, now.bearing);
            }
        };
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return change(latLng, Float.NaN, 0f);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return change(latLng, zoom, 0f);
    }

    public static CameraUpdate zoomIn() {
        return change(null, Float.NaN, 1f);
    }

    public static CameraUpdate zoomOut() {
        return change(null, Float.NaN, -1f);
    }

    /** Fits the bounds, with padding on each side, into a map of the given size in pixels. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return fit(map, bounds, width, height, padding);
            }
        };
    }

    private static CameraPosition fit(GoogleMap map, LatLngBounds bounds, int width, int height, int padding) {
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        if (east < west) {
            east += 1;
        }
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);
        double base = 256.0 * map.getDensity();
        double availableWidth = width - 2.0 * padding;
        double availableHeight = height - 2.0 * padding;
        float zoom = map.getMinZoomLevel();
        if (availableWidth > 0 && availableHeight > 0) {
            double scale = Math.min(availableWidth / ((east - west) * base), availableHeight / ((south - north) * base));
            zoom = (float) Math.max(map.getMinZoomLevel(), Math.min(map.getMaxZoomLevel(), Math.log(scale) / Math.log(2)));
        }
        return new CameraPosition(Projection.toLatLng((west + east) / 2, (north + south) / 2), zoom, 0f, 0f);
    }
}
