/*
 * Stand-in for the Mapbox Android SDK (its native renderer cannot load here): a camera change,
 * worked out against the map it is applied to.
 */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapboxMap map);
}
