/*
 * Stand-in for the Mapbox Android SDK (its native renderer cannot load here): the box the map view shows.
 */
package com.mapbox.mapboxsdk.geometry;

public class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
