package com.calvabex.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Story dates as shown in lists and story pages: recent stories by age ("5 minutes ago"), older
 * ones by date.
 */
public class ArticleTimeStamp {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    // colours of the date text: stories of the last hour stand out
    private static final String COLOR_RECENT = "#C62828";
    private static final String COLOR_DEFAULT = "#757575";

    /**
     * The feed's times are wall-clock times of the publication's time zone (e.g.
     * "America/Chicago"); this gives the same instant in the device's zone.
     */
    public static Timestamp convertToLocalTime(Timestamp time, String timeZone) {
        TimeZone source = TimeZone.getTimeZone(timeZone);
        TimeZone local = TimeZone.getDefault();
        long millis = time.getTime();
        return new Timestamp(millis + local.getOffset(millis) - source.getOffset(millis));
    }

    /**
     * Within a day the age is given ("Just now", "5 minutes ago", "3 hours ago"); older stories
     * get their date. A story page (withTime) always gets the full date and time.
     */
    public static String getTimeStamp(Context context, Timestamp time, boolean withTime) {
        boolean is24Hour = DateFormat.is24HourFormat(context);
        if (withTime)
            return new SimpleDateFormat(is24Hour ? "MMMM d, yyyy H:mm" : "MMMM d, yyyy h:mm a", Locale.getDefault()).format(time);

        long age = System.currentTimeMillis() - time.getTime();
        if (age < MINUTE)
            return "Just now";
        if (age < HOUR) {
            long minutes = age / MINUTE;
            return minutes + (minutes == 1 ? " minute ago" : " minutes ago");
        }
        if (age < DAY) {
            long hours = age / HOUR;
            return hours + (hours == 1 ? " hour ago" : " hours ago");
        }
        return new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(time);
    }

    // a colour string for Color.parseColor and HTML
    public static String getTimeStampColor(Context context, Timestamp time) {
        return System.currentTimeMillis() - time.getTime() < HOUR ? COLOR_RECENT : COLOR_DEFAULT;
    }
}
