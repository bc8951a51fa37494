/*
 * Formats a Date or an epoch-millisecond timestamp with a caller-given SimpleDateFormat pattern
 * under Locale.CHINA. Each call builds a new formatter, so none is shared between threads.
 */
package com.weldenex.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    public static String formatDate(Date date, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.CHINA);

        return sdf.format(date);
    }

    public static String formatTimestamp(String pattern, long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.CHINA);

        // The timestamp is milliseconds since the epoch, rendered in the device's default time
        // zone.
        return sdf.format(new Date(timestamp));
    }
}
