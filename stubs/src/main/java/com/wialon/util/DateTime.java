/*
 * Stand-in for the tracking platform's client SDK: the user's time zone and times in it.
 */
package com.wialon.util;

import java.util.Calendar;
import java.util.TimeZone;

public class DateTime {
    public static TimeZone getSimpleTimeZone() {
        return TimeZone.getDefault();
    }

    /** The given time (seconds) as a calendar in the user's time zone. */
    public static Calendar userTime(long seconds) {
        Calendar calendar = Calendar.getInstance(getSimpleTimeZone());
        calendar.setTimeInMillis(seconds * 1000L);
        return calendar;
    }
}
