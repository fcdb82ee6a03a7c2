/*
 * Stand-in for the Mapbox Android SDK (its native renderer cannot load here): a thing added to a
 * map, which it can remove itself from.
 */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public abstract class Annotation {
    private MapboxMap mMap;

    public void setMapboxMap(MapboxMap map) {
        mMap = map;
    }

    public void remove() {
        if (mMap != null) {
            mMap.removeAnnotation(this);
            mMap = null;
        }
    }
}
