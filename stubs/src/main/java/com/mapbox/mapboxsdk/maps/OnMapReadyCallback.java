/*
 * Stand-in for the Mapbox Android SDK (its native renderer cannot load here): told when the map is ready.
 */
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
