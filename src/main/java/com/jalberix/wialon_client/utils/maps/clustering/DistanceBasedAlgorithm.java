package com.jalberix.wialon_client.utils.maps.clustering;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.model.map.UnitMarker;
import com.jalberix.wialon_client.model.map.UnitMarkerCluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Groups unit markers that would lie close together on screen at a zoom: each marker not yet
 * taken starts a group and takes every free marker within the cluster bitmap's size of it.
 */
public class DistanceBasedAlgorithm {

    /** Group distance in dp when there is no cluster bitmap to measure. */
    private static final float DEFAULT_DISTANCE_DP = 40;

    public static List<UnitMarkerCluster> groupMarkersIntoClusters(Collection<UnitMarker> markers, float zoom, Bitmap rawClusterBitmap, float density) {
        // screen pixels of the whole world at this zoom (256 dp at zoom 0)
        double worldSize = 256 * density * Math.pow(2, zoom);
        double distance = rawClusterBitmap != null ? Math.max(rawClusterBitmap.getWidth(), rawClusterBitmap.getHeight())
                : DEFAULT_DISTANCE_DP * density;
        List<UnitMarker> free = new ArrayList<>(markers);
        List<UnitMarkerCluster> clusters = new ArrayList<>();
        while (!free.isEmpty()) {
            UnitMarker first = free.remove(0);
            double[] p = toPixels(first.getLatLng(), worldSize);
            List<UnitMarker> group = new ArrayList<>();
            group.add(first);
            for (int i = 0; i < free.size(); i++) {
                double[] q = toPixels(free.get(i).getLatLng(), worldSize);
                double dx = Math.abs(p[0] - q[0]);
                dx = Math.min(dx, worldSize - dx);
                if (Math.hypot(dx, p[1] - q[1]) < distance) {
                    group.add(free.remove(i--));
                }
            }
            clusters.add(group.size() == 1 ? new UnitMarkerCluster(first, rawClusterBitmap, density)
                    : new UnitMarkerCluster(group, rawClusterBitmap, density));
        }
        return clusters;
    }

    /** Web-Mercator pixel position at the given world size. */
    private static double[] toPixels(LatLng latLng, double worldSize) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latLng.latitude))));
        return new double[]{(latLng.longitude + 180) / 360 * worldSize,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize};
    }
}
