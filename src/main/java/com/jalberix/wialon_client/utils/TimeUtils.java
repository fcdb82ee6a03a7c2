package com.jalberix.wialon_client.utils;

import android.content.Context;

import com.jalberix.wialon_client.R;
import com.wialon.util.DateTime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times are in seconds unless a name says milliseconds; days are taken in the user's time zone.
 */
public class TimeUtils {

    /**
     * A new instance each call, in the user's time zone.
     */
    public static DateFormat getDeviceDefaultTimeFormat(Context context) {
        DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        format.setTimeZone(DateTime.getSimpleTimeZone());
        return format;
    }

    /**
     * The device's 12 or 24 hour time, with seconds when asked: "14:05:09", "2:05:09 PM".
     */
    public static DateFormat getDeviceDefaultTimeFormat(Context context, boolean withSeconds) {
        if (!withSeconds) {
            return getDeviceDefaultTimeFormat(context);
        }
        DateFormat format = new SimpleDateFormat(android.text.format.DateFormat.is24HourFormat(context)
                ? "H:mm:ss" : "h:mm:ss a", Locale.getDefault());
        format.setTimeZone(DateTime.getSimpleTimeZone());
        return format;
    }

    public static DateFormat getDeviceDefaultDateFormat(Context context) {
        DateFormat format = android.text.format.DateFormat.getDateFormat(context);
        format.setTimeZone(DateTime.getSimpleTimeZone());
        return format;
    }

    /**
     * The date of the day dayOffset days from today (0 today, -1 yesterday).
     */
    public static String getDayInPast(int dayOffset, DateFormat format) {
        Calendar calendar = Calendar.getInstance(DateTime.getSimpleTimeZone());
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        return format.format(calendar.getTime());
    }

    /**
     * The first and the last second of the day dayOffset days from today.
     */
    public static long[] getEventInterval(int dayOffset) {
        Calendar calendar = Calendar.getInstance(DateTime.getSimpleTimeZone());
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        long from = getStartOfDaySeconds(calendar.getTimeInMillis() / 1000L);
        return new long[]{from, getEndOfDaySeconds(from)};
    }

    public static boolean isToday(long time) {
        return getStartOfDaySeconds(time) == getStartOfDaySeconds(System.currentTimeMillis() / 1000L);
    }

    /**
     * Whole minutes since today's midnight.
     */
    public static long getTodayLastsMinutes() {
        long now = System.currentTimeMillis();
        return (now - getStartOfDayMills(now)) / 60000L;
    }

    /**
     * Only the largest part of the age: "5 min", "2 h", "3 d".
     */
    public static CharSequence getRudeTimeAgo(Context context, long now, long then) {
        String[] parts = getFormattedDuration(context, Math.max(0, now - then)).split(" ");
        return parts[0] + " " + parts[1];
    }

    public static String getFormattedDuration(Context context, long seconds) {
        return getFormattedDuration(context.getResources().getStringArray(R.array.time_intervals_short), seconds);
    }

    /**
     * The phrases name days, hours, minutes and seconds. The largest non-zero part and the next one,
     * when not zero, as "<number> <phrase>" separated by single spaces: "2 d 3 h", "12 min", "0 s".
     */
    public static String getFormattedDuration(String[] phrases, long seconds) {
        long[] parts = {seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60};
        int i = 0;
        while (i < parts.length - 1 && parts[i] <= 0) {
            i++;
        }
        String result = parts[i] + " " + phrases[i];
        if (i < parts.length - 1 && parts[i + 1] > 0) {
            result += " " + parts[i + 1] + " " + phrases[i + 1];
        }
        return result;
    }

    /**
     * Day and month, e.g. "17 Dec".
     */
    public static String getFormattedEventDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("d MMM", Locale.getDefault());
        format.setTimeZone(DateTime.getSimpleTimeZone());
        return format.format(new Date(time * 1000L));
    }

    public static Date getStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance(DateTime.getSimpleTimeZone());
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static long getStartOfDaySeconds(long time) {
        return getStartOfDay(new Date(time * 1000L)).getTime() / 1000L;
    }

    public static long getEndOfDaySeconds(long time) {
        return getEndOfDayMills(time * 1000L) / 1000L;
    }

    public static long getStartOfDayMills(long timeMills) {
        return getStartOfDay(new Date(timeMills)).getTime();
    }

    /**
     * The last millisecond of the day of the given time in milliseconds.
     */
    public static long getEndOfDayMills(long timeMills) {
        Calendar calendar = Calendar.getInstance(DateTime.getSimpleTimeZone());
        calendar.setTime(getStartOfDay(new Date(timeMills)));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis() - 1;
    }
}
