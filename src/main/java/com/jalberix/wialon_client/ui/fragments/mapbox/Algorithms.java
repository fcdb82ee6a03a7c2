package com.jalberix.wialon_client.ui.fragments.mapbox;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.MarkerOptions;
import com.jalberix.wialon_client.utils.maps.CohenSutherlandClipper;
import com.jalberix.wialon_client.utils.maps.DouglasPeuckerReducer;
import com.jalberix.wialon_client.utils.maps.clustering.DistanceBasedAlgorithm;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Google map's track and clustering algorithms (utils.maps) for the Mapbox map's points and
 * markers: the points are converted, the Google code does the work, the result is converted back.
 */
public class Algorithms {

    /** Douglas-Peucker simplification in degrees: a new list of the points that stay, ends kept. */
    public static List<LatLng> simplify(List<LatLng> points, double tolerance) {
        return toMapbox(DouglasPeuckerReducer.simplify(toGoogle(points), tolerance));
    }

    /** The parts of the polyline inside the bounds (Cohen-Sutherland), each a new list. */
    public static List<List<LatLng>> clipBounds(LatLngBounds bounds, List<LatLng> points) {
        com.google.android.gms.maps.model.LatLngBounds googleBounds = new com.google.android.gms.maps.model.LatLngBounds(
                toGoogle(new LatLng(bounds.getLatSouth(), bounds.getLonWest())),
                toGoogle(new LatLng(bounds.getLatNorth(), bounds.getLonEast())));
        List<List<LatLng>> parts = new ArrayList<>();
        for (List<com.google.android.gms.maps.model.LatLng> part : CohenSutherlandClipper.clipBounds(googleBounds, toGoogle(points))) {
            parts.add(toMapbox(part));
        }
        return parts;
    }

    /**
     * Groups the markers that would lie within the cluster bitmap's size of each other on screen at
     * the zoom; a new mutable list of clusters.
     */
    public static List<UnitMarkerCluster> groupMarkersIntoClusters(Collection<UnitMarker> markers, double zoom, Bitmap rawClusterBitmap, float density) {
        Map<com.jalberix.wialon_client.model.map.UnitMarker, UnitMarker> byGoogleMarker = new LinkedHashMap<>();
        for (UnitMarker marker : markers) {
            byGoogleMarker.put(new com.jalberix.wialon_client.model.map.UnitMarker(null,
                    new MarkerOptions().position(toGoogle(marker.getLatLng())), null, null), marker);
        }
        // Mapbox's world is 512 dp wide at zoom 0, Google's 256 dp: the same screen is a zoom higher
        List<UnitMarkerCluster> clusters = new ArrayList<>();
        for (com.jalberix.wialon_client.model.map.UnitMarkerCluster googleCluster : DistanceBasedAlgorithm
                .groupMarkersIntoClusters(byGoogleMarker.keySet(), (float) zoom + 1, rawClusterBitmap, density)) {
            List<UnitMarker> group = new ArrayList<>();
            for (com.jalberix.wialon_client.model.map.UnitMarker googleMarker : googleCluster.getUnitMarkers()) {
                group.add(byGoogleMarker.get(googleMarker));
            }
            clusters.add(new UnitMarkerCluster(group, rawClusterBitmap, density));
        }
        return clusters;
    }

    private static com.google.android.gms.maps.model.LatLng toGoogle(LatLng latLng) {
        return new com.google.android.gms.maps.model.LatLng(latLng.getLatitude(), latLng.getLongitude());
    }

    private static List<com.google.android.gms.maps.model.LatLng> toGoogle(List<LatLng> points) {
        List<com.google.android.gms.maps.model.LatLng> result = new ArrayList<>(points.size());
        for (LatLng point : points) {
            result.add(toGoogle(point));
        }
        return result;
    }

    private static List<LatLng> toMapbox(List<com.google.android.gms.maps.model.LatLng> points) {
        List<LatLng> result = new ArrayList<>(points.size());
        for (com.google.android.gms.maps.model.LatLng point : points) {
            result.add(new LatLng(point.latitude, point.longitude));
        }
        return result;
    }
}
