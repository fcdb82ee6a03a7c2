/*
 * Stand-in for the Mapbox Android SDK (its native renderer cannot load here): a geographic point.
 */
package com.mapbox.mapboxsdk.geometry;

public class LatLng {
    private final double mLatitude;
    private final double mLongitude;

    public LatLng(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LatLng && Double.compare(mLatitude, ((LatLng) o).mLatitude) == 0
                && Double.compare(mLongitude, ((LatLng) o).mLongitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.valueOf(mLatitude).hashCode() + Double.valueOf(mLongitude).hashCode();
    }

    @Override
    public String toString() {
        return "LatLng [latitude=" + mLatitude + ", longitude=" + mLongitude + "]";
    }
}
