/*
 * Formats epoch milliseconds into the watch face's time and date strings, using the default locale
 * and a new SimpleDateFormat on each call.
 */
package com.garvero.weekly.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtils {

    private static final String TAG = StringUtils.class.getSimpleName();

    public static String getFormattedTimeString(long timeInMillis, Type faceType) {

        // Gives a 12-hour hour without padding and two-digit minutes, with no AM/PM marker.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm", Locale.getDefault());
        String timeString = simpleDateFormat.format(new Date(timeInMillis));

        Log.v(TAG, "Formatted Time String: " + timeString);

        return timeString;
    }

    public static String getFormattedDateString(long timeInMillis, Type faceType) {

        // Gives the abbreviated weekday, the abbreviated month and the day of month.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E MMM d", Locale.getDefault());
        String dateString = simpleDateFormat.format(new Date(timeInMillis));

        Log.v(TAG, "Formatted Date String: " + dateString);

        // Only the returned date is upper-cased; the logged string keeps the formatter's case.
        return dateString.toUpperCase(Locale.getDefault());
    }

    public enum Type {
        WEEKLY,
        DAILY,
        MONTHLY
    }
}
