// Stand-in for Google Play services maps (its renderer can't run here): a Web-Mercator projection
// of the camera as it was when asked for, over the map view's size and padding.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double mCenterX;
    private final double mCenterY;
    private final double mScale;
    private final double mCos;
    private final double mSin;
    private final int mWidth;
    private final int mHeight;
    private final int[] mPadding;

    /** centerX and centerY: the view centre in world units (0..1); scale: world width in pixels. */
    Projection(double centerX, double centerY, double scale, float bearing, int width, int height, int[] padding) {
        // Tilt is not taken, so unlike Play services the projection stays flat when the camera is
        // tilted.
        mCenterX = centerX;
        mCenterY = centerY;
        mScale = scale;
        mCos = Math.cos(Math.toRadians(bearing));
        mSin = Math.sin(Math.toRadians(bearing));
        mWidth = width;
        mHeight = height;
        mPadding = padding;
    }

    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng toLatLng(double x, double y) {
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * Math.max(0, Math.min(1, y))))));
        return new LatLng(lat, x * 360.0 - 180.0);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - mCenterX;
        dx = (dx - Math.floor(dx + 0.5)) * mScale; // the nearest copy of the world
        double dy = (worldY(location.latitude) - mCenterY) * mScale;
        return new Point((int) Math.round(mWidth / 2.0 + dx * mCos + dy * mSin),
                (int) Math.round(mHeight / 2.0 - dx * mSin + dy * mCos));
    }

    LatLng fromScreen(double x, double y) {
        double sx = x - mWidth / 2.0;
        double sy = y - mHeight / 2.0;
        return toLatLng(mCenterX + (sx * mCos - sy * mSin) / mScale, mCenterY + (sx * mSin + sy * mCos) / mScale);
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    public VisibleRegion getVisibleRegion() {
        double left = mPadding[0];
        double top = mPadding[1];
        double right = mWidth - mPadding[2];
        double bottom = mHeight - mPadding[3];
        return new VisibleRegion(new LatLngBounds.Builder().include(fromScreen(left, bottom)).include(fromScreen(right, top))
                .include(fromScreen(left, top)).include(fromScreen(right, bottom)).build());
    }
}
