/*
 * Stand-in for the Mapbox Android SDK (its native renderer cannot load here): a south-west /
 * north-east box of points.
 */
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {
    private final double mLatNorth;
    private final double mLonEast;
    private final double mLatSouth;
    private final double mLonWest;

    private LatLngBounds(double latNorth, double lonEast, double latSouth, double lonWest) {
        mLatNorth = latNorth;
        mLonEast = lonEast;
        mLatSouth = latSouth;
        mLonWest = lonWest;
    }

    public LatLng getCenter() {
        return new LatLng((mLatNorth + mLatSouth) / 2, (mLonEast + mLonWest) / 2);
    }

    public double getLatNorth() {
        return mLatNorth;
    }

    public double getLonEast() {
        return mLonEast;
    }

    public double getLatSouth() {
        return mLatSouth;
    }

    public double getLonWest() {
        return mLonWest;
    }

    public LatLng[] toLatLngs() {
        return new LatLng[]{new LatLng(mLatNorth, mLonEast), new LatLng(mLatSouth, mLonWest)};
    }

    public static final class Builder {
        private double mNorth = -90, mEast = -Double.MAX_VALUE, mSouth = 90, mWest = Double.MAX_VALUE;
        private int mCount;

        public Builder include(LatLng latLng) {
            mNorth = Math.max(mNorth, latLng.getLatitude());
            mSouth = Math.min(mSouth, latLng.getLatitude());
            mEast = Math.max(mEast, latLng.getLongitude());
            mWest = Math.min(mWest, latLng.getLongitude());
            mCount++;
            return this;
        }

        /** As in the SDK, a box needs at least two points. */
        public LatLngBounds build() {
            if (mCount < 2) {
                // The SDK's builder throws its own InvalidLatLngBoundsException for fewer than two
                // points; this stub throws IllegalStateException instead, so code that catches the
                // SDK's exception type will not catch this one.
                throw new IllegalStateException("LatLngBounds needs at least two points, has " + mCount);
            }
            return new LatLngBounds(mNorth, mEast, mSouth, mWest);
        }
    }
}
