package com.jalberix.wialon_client.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept on the device only.
 */
public class LocalSettings {
    private static final String PREFERENCES_NAME = "local_settings";
    private static final String CUSTOM_PROPERTY_PREFIX = "timeline_types_";
    /** Trips, fuel fills and thefts in the timeline's columns 0, 1 and 2 ("ids positions"). */
    private static final String DEFAULT_CUSTOM_PROPERTY = "-1|-2|-3 0|1|2";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** The event types the unit's timeline shows, in the form "ids positions". */
    public static String getCustomProperty(Context context, long unitId) {
        return getPreferences(context).getString(CUSTOM_PROPERTY_PREFIX + unitId, DEFAULT_CUSTOM_PROPERTY);
    }

    public static void setCustomProperty(Context context, long unitId, String property) {
        getPreferences(context).edit().putString(CUSTOM_PROPERTY_PREFIX + unitId, property).apply();
    }

    /** Whether the maps show their zoom buttons (a setting of this device; on unless turned off). */
    public static boolean isVisibleZoomControls(Context context) {
        return getPreferences(context).getBoolean("visible_zoom_controls", true);
    }
}
