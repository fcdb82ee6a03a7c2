package com.jalberix.wialon_client.model;

import android.graphics.Bitmap;

import com.jalberix.wialon_client.utils.BitmapUtils;
import com.jalberix.wialon_client.utils.UnitEventsUtils;

import java.text.DateFormat;

/**
 * A unit's current state: a trip (state 1) since the start of its current moving run, or a parking
 * (state 0) since the end of its last trip.
 */
public class UnitState extends Event {

    public CharSequence getStartAt(int metricColor, DateFormat timeFormat) {
        return UnitEventsUtils.getFormattedEventTime(from.t, timeFormat, metricColor);
    }

    /**
     * In a trip the motion badge with the speed on it, else the parking badge.
     */
    public Bitmap getStateDrawable(Bitmap motion, Bitmap parking, String formattedSpeed) {
        return state == STATE_TRIP || state == STATE_STOP ? BitmapUtils.getSpeedBitmap(motion, formattedSpeed) : parking;
    }
}
