// Stand-in for Google Play services maps (its renderer can't run here): the part of the map that
// the map view shows inside its padding.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
