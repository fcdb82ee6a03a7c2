/*
 * Stand-in for the Mapbox Android SDK (its native renderer cannot load here): Web-Mercator
 * conversion between points and the map view's pixels (north up; 512 dp tiles).
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.view.View;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {
    private static final double MAX_LATITUDE = 85.05112878;
    private static final double EARTH_RADIUS_METERS = 6378137;
    private final MapboxMap mMap;
    private final View mView;

    Projection(MapboxMap map, View view) {
        mMap = map;
        mView = view;
    }

    public PointF toScreenLocation(LatLng latLng) {
        double size = mMap.worldSize();
        return new PointF((float) (mView.getWidth() / 2.0 + (x(latLng.getLongitude()) - mMap.mCenterX) * size),
                (float) (mView.getHeight() / 2.0 + (y(latLng.getLatitude()) - mMap.mCenterY) * size));
    }

    public LatLng fromScreenLocation(PointF point) {
        double size = mMap.worldSize();
        return toLatLng(mMap.mCenterX + (point.x - mView.getWidth() / 2.0) / size,
                mMap.mCenterY + (point.y - mView.getHeight() / 2.0) / size);
    }

    /** The whole map view, padding included. */
    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds.Builder()
                .include(fromScreenLocation(new PointF(0, mView.getHeight())))
                .include(fromScreenLocation(new PointF(mView.getWidth(), 0)))
                .build());
    }

    /** The zoom at which on-screen distances are {@code scale} times what they are now. */
    public double calculateZoom(float scale) {
        return mMap.getCameraPosition().zoom + Math.log(scale) / Math.log(2);
    }

    public double getMetersPerPixelAtLatitude(double latitude) {
        return 2 * Math.PI * EARTH_RADIUS_METERS * Math.cos(Math.toRadians(latitude)) / mMap.worldSize();
    }

    /** Web-Mercator x of a longitude, 0 at -180 to 1 at 180. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Web-Mercator y of a latitude, 0 at the north edge to 1 at the south edge. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng toLatLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
