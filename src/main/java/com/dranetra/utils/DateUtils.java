package com.dranetra.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers: the bounds of a day in the device's time zone, and formatting. An empty pattern
 * formats the time of day, "hh:mm:ss a".
 */
public class DateUtils {

    private static final String TAG = "DateUtils";

    private static final String DEFAULT_TIME_PATTERN = "hh:mm:ss a";

    /**
     * @param date - any moment of the day
     * @return - 00:00:00.000 of that day, local time
     */
    public static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * @param date - any moment of the day
     * @return - 23:59:59.999 of that day, local time
     */
    public static Date endOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * Format a time in the given time zone.
     *
     * @param millis     - time in milliseconds
     * @param pattern    - SimpleDateFormat pattern; "" for the time of day, "hh:mm:ss a"
     * @param timeZoneId - time zone id, e.g. "America/Montreal" (an unknown id gives GMT)
     * @return - the formatted time
     */
    public static String format(long millis, String pattern, String timeZoneId) {
        SimpleDateFormat dateFormat = createFormat(pattern);
        dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return dateFormat.format(new Date(millis));
    }

    /**
     * Format a time in the device's time zone.
     *
     * @param millis  - time in milliseconds
     * @param pattern - SimpleDateFormat pattern; "" for the time of day, "hh:mm:ss a"
     * @return - the formatted time
     */
    public static String format(long millis, String pattern) {
        return createFormat(pattern).format(new Date(millis));
    }

    /**
     * Format a date in the device's time zone.
     *
     * @param date    - date
     * @param pattern - SimpleDateFormat pattern; "" for the time of day, "hh:mm:ss a"
     * @return - the formatted date
     */
    public static String format(Date date, String pattern) {
        return createFormat(pattern).format(date);
    }

    private static SimpleDateFormat createFormat(String pattern) {
        return new SimpleDateFormat(pattern.isEmpty() ? DEFAULT_TIME_PATTERN : pattern, Locale.US);
    }
}
