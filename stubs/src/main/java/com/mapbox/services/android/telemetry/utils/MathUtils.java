/*
 * Stand-in for the Mapbox telemetry library's MathUtils (pulled in by the Mapbox Android SDK).
 */
package com.mapbox.services.android.telemetry.utils;

public class MathUtils {
    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
