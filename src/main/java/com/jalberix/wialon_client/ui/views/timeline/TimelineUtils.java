package com.jalberix.wialon_client.ui.views.timeline;

import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.utils.UIUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Colors of the timeline's four columns and the tones of a column color given to the events drawn
 * on the map; popup sizes.
 */
public class TimelineUtils {
    /** Column (statistic slot) 0..3 to its color; the same colors as timeline_column_* in colors_timeline.xml. */
    public static final Map<Integer, Integer> TIMELINE_COLORS;
    /** Metric type of a column to the icon of an event's value. */
    public static final Map<String, Integer> TYPE_TO_DRAWABLE;

    private static final int POPUP_ITEM_HEIGHT_DP = 56;
    private static final int POPUP_MAX_VISIBLE_ITEMS = 4;

    static {
        Map<Integer, Integer> colors = new LinkedHashMap<>();
        colors.put(0, Color.parseColor("#1E88E5"));
        colors.put(1, Color.parseColor("#43A047"));
        colors.put(2, Color.parseColor("#E53935"));
        colors.put(3, Color.parseColor("#8E24AA"));
        TIMELINE_COLORS = Collections.unmodifiableMap(colors);
        Map<String, Integer> drawables = new HashMap<>();
        drawables.put("km", R.drawable.distance);
        drawables.put("mi", R.drawable.distance);
        drawables.put("lt", R.drawable.fuel);
        drawables.put("l", R.drawable.fuel);
        drawables.put("On/Off", R.drawable.sensor_on);
        TYPE_TO_DRAWABLE = Collections.unmodifiableMap(drawables);
    }

    public static int getColumnColor(int column) {
        return TIMELINE_COLORS.get(column);
    }

    /** The column color while its bar's popup is open: a darker shade. */
    public static int getSelectedColumnColor(int column) {
        return shade(TIMELINE_COLORS.get(column), -0.3f);
    }

    /**
     * Takes the first free tone of the row of the given column color (or of one of its tones) and
     * returns it. Tone 0 is the column color itself.
     */
    public static int chooseToneColor(Map<Integer, Boolean[]> assignedColors, int color) {
        int base = findBaseColor(color);
        Boolean[] flags = assignedColors.get(base);
        if (flags != null) {
            for (int i = 0; i < flags.length; i++) {
                if (!flags[i]) {
                    flags[i] = true;
                    return tone(base, i);
                }
            }
        }
        return base;
    }

    /** Frees the tone that chooseToneColor gave out. */
    public static void removeToneColor(Map<Integer, Boolean[]> assignedColors, int toneColor) {
        int base = findBaseColor(toneColor);
        Boolean[] flags = assignedColors.get(base);
        if (flags != null) {
            for (int i = 0; i < flags.length; i++) {
                if (tone(base, i) == toneColor) {
                    flags[i] = false;
                    return;
                }
            }
        }
    }

    public static void removeAllToneColor(Map<Integer, Boolean[]> assignedColors) {
        for (Boolean[] flags : assignedColors.values()) {
            for (int i = 0; i < flags.length; i++) {
                flags[i] = false;
            }
        }
    }

    /** Height of a popup list of itemCount rows; more than four rows scroll. */
    public static int getListViewHeight(int itemCount) {
        return (int) UIUtils.dpToPx(POPUP_ITEM_HEIGHT_DP * Math.min(itemCount, POPUP_MAX_VISIBLE_ITEMS));
    }

    public static Path drawPreLollipopRoundRect(float left, float top, float right, float bottom,
                                                float rx, float ry, boolean clockwise) {
        Path path = new Path();
        path.addRoundRect(new RectF(left, top, right, bottom), rx, ry,
                clockwise ? Path.Direction.CW : Path.Direction.CCW);
        return path;
    }

    /** Tone i of a color: 0 the color, odd ones lighter, even ones darker, each step by 14%. */
    private static int tone(int base, int i) {
        return i == 0 ? base : shade(base, (i % 2 == 1 ? 1 : -1) * 0.14f * ((i + 1) / 2));
    }

    private static int findBaseColor(int color) {
        for (int base : TIMELINE_COLORS.values()) {
            for (int i = 0; i < TimelineFragment.MAX_EVENTS_COUNT_ON_MAP; i++) {
                if (tone(base, i) == color) {
                    return base;
                }
            }
        }
        return color;
    }

    /** Blends toward white (amount > 0) or black (amount < 0). */
    private static int shade(int color, float amount) {
        int target = amount > 0 ? 255 : 0;
        float a = Math.abs(amount);
        return Color.rgb(
                Math.round(Color.red(color) + (target - Color.red(color)) * a),
                Math.round(Color.green(color) + (target - Color.green(color)) * a),
                Math.round(Color.blue(color) + (target - Color.blue(color)) * a));
    }
}
