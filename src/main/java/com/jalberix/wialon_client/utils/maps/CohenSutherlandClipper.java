/*
 * clipBounds walks the polyline segment by segment and clips each one against the box with clip.
 * It joins the clipped segments into separate parts: a new part starts after a segment that falls
 * outside, or whenever a clipped segment does not begin where the last part ended. clip gives each
 * end a region code from code. It then moves an outside end onto the box edge until both ends are
 * inside, or both lie beyond the same edge. Longitude is x and latitude is y throughout.
 */
package com.jalberix.wialon_client.utils.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Cohen-Sutherland clipping of a polyline to a latitude/longitude box.
 */
public class CohenSutherlandClipper {

    /**
     * Bit flags, so one code can hold a horizontal and a vertical side, e.g. LEFT|TOP is 9.
     */
    private static final int INSIDE = 0, LEFT = 1, RIGHT = 2, BOTTOM = 4, TOP = 8;

    /**
     * The parts of the polyline inside the bounds, each a new list. A box across the 180th
     * meridian is not clipped: the whole line is one part.
     */
    public static List<List<LatLng>> clipBounds(LatLngBounds bounds, List<LatLng> points) {
        List<List<LatLng>> parts = new ArrayList<>();
        if (bounds.southwest.longitude > bounds.northeast.longitude) {
            parts.add(new ArrayList<>(points));
            return parts;
        }
        // A lone point has no segment, so outside the box it gives no part; an empty list gives
        // none either.
        if (points.size() == 1 && bounds.contains(points.get(0))) {
            parts.add(new ArrayList<>(points));
            return parts;
        }
        List<LatLng> part = null;
        for (int i = 1; i < points.size(); i++) {
            LatLng[] segment = clip(bounds, points.get(i - 1), points.get(i));
            if (segment == null) {
                part = null;
                continue;
            }
            // Segments join when this one starts at the point the last part ended at, e.g. inside
            // points A, B, C give one part [A, B, C]; a segment that re-enters the box starts with
            // a moved end and opens a new part.
            if (part == null || !part.get(part.size() - 1).equals(segment[0])) {
                part = new ArrayList<>();
                part.add(segment[0]);
                parts.add(part);
            }
            part.add(segment[1]);
        }
        return parts;
    }

    private static int code(LatLngBounds b, double x, double y) {
        int code = INSIDE;
        if (x < b.southwest.longitude) code |= LEFT;
        else if (x > b.northeast.longitude) code |= RIGHT;
        if (y < b.southwest.latitude) code |= BOTTOM;
        else if (y > b.northeast.latitude) code |= TOP;
        return code;
    }

    /** The part of the segment inside the box (an end inside stays the same object), or null. */
    private static LatLng[] clip(LatLngBounds b, LatLng p0, LatLng p1) {
        double x0 = p0.longitude, y0 = p0.latitude, x1 = p1.longitude, y1 = p1.latitude;
        int c0 = code(b, x0, y0), c1 = code(b, x1, y1);
        boolean moved0 = false, moved1 = false;
        while (true) {
            // Both codes are 0, so both ends are inside; moved ends come back as new LatLng
            // objects, latitude first.
            if ((c0 | c1) == 0) {
                return new LatLng[]{moved0 ? new LatLng(y0, x0) : p0, moved1 ? new LatLng(y1, x1) : p1};
            }
            // A shared bit means both ends lie beyond the same edge, so the segment misses the
            // box.
            if ((c0 & c1) != 0) {
                return null;
            }
            // Moves an outside end, taking p0 first.
            int out = c0 != 0 ? c0 : c1;
            double x, y;
            if ((out & TOP) != 0) {
                y = b.northeast.latitude;
                // Intersection with the top edge line, e.g. top 10 and the segment (0,0) to
                // (20,20) in (x,y) give y 10, x 10.
                x = x0 + (x1 - x0) * (y - y0) / (y1 - y0);
            } else if ((out & BOTTOM) != 0) {
                y = b.southwest.latitude;
                x = x0 + (x1 - x0) * (y - y0) / (y1 - y0);
            } else if ((out & RIGHT) != 0) {
                x = b.northeast.longitude;
                y = y0 + (y1 - y0) * (x - x0) / (x1 - x0);
            } else {
                x = b.southwest.longitude;
                y = y0 + (y1 - y0) * (x - x0) / (x1 - x0);
            }
            if (out == c0) {
                x0 = x;
                y0 = y;
                moved0 = true;
                // Recomputes the code, since a point moved onto one edge may still lie beyond
                // another.
                c0 = code(b, x0, y0);
            } else {
                x1 = x;
                y1 = y;
                moved1 = true;
                c1 = code(b, x1, y1);
            }
        }
    }
}
