package com.jalberix.wialon_client.utils.maps;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Douglas-Peucker line simplification in degrees (longitude as x, latitude as y).
 */
public class DouglasPeuckerReducer {

    /**
     * A new list of the points that stay: both ends, and every point farther than the tolerance
     * from the line through the points kept around it. The input is not changed.
     */
    public static List<LatLng> simplify(List<LatLng> points, double tolerance) {
        int n = points.size();
        if (n < 3) {
            return new ArrayList<>(points);
        }
        boolean[] keep = new boolean[n];
        keep[0] = true;
        keep[n - 1] = true;
        Deque<int[]> ranges = new ArrayDeque<>();
        ranges.push(new int[]{0, n - 1});
        while (!ranges.isEmpty()) {
            int[] range = ranges.pop();
            double maxDistance = 0;
            int index = -1;
            for (int i = range[0] + 1; i < range[1]; i++) {
                double distance = distance(points.get(i), points.get(range[0]), points.get(range[1]));
                if (distance > maxDistance) {
                    maxDistance = distance;
                    index = i;
                }
            }
            if (index != -1 && maxDistance > tolerance) {
                keep[index] = true;
                ranges.push(new int[]{range[0], index});
                ranges.push(new int[]{index, range[1]});
            }
        }
        List<LatLng> result = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (keep[i]) {
                result.add(points.get(i));
            }
        }
        return result;
    }

    /** Distance of p from the segment a-b. */
    private static double distance(LatLng p, LatLng a, LatLng b) {
        double dx = b.longitude - a.longitude;
        double dy = b.latitude - a.latitude;
        double length = dx * dx + dy * dy;
        double t = length == 0 ? 0 : ((p.longitude - a.longitude) * dx + (p.latitude - a.latitude) * dy) / length;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(p.longitude - (a.longitude + t * dx), p.latitude - (a.latitude + t * dy));
    }
}
