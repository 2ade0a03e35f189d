/*
 * Formats epoch times for display and finds the start of the current day, both in the device's
 * default time zone and locale.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the SDKs show them.
 */
public class TimeUtils {

    /** An epoch time in seconds as "yyyy-MM-dd". */
    public static String formatTime(int epochSeconds) {
        // Multiplying by 1000L widens to long first, so large second counts do not overflow int.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(epochSeconds * 1000L));
    }

    /** Local midnight of today, in epoch milliseconds. */
    public static long getTodayStartMillis(Context context) {
        Calendar c = Calendar.getInstance();
        // Zeroing the hour, minute, second and millisecond of the current time gives today's local
        // midnight.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
