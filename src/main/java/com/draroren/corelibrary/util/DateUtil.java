package com.draroren.corelibrary.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date conversions. Every date text, the store's included, uses the one format
 * {@link #DATE_FORMAT}, read in the device's time zone.
 */
public class DateUtil {

    private static final String TAG = "DateUtil";

    /** The date format of the store and of the logs. */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;

    /**
     * Reads a date written in {@link #DATE_FORMAT}.
     * 
     * @param date
     *            the date text.
     * @return the date, or null if the text is not in the format.
     */
    public static Date convertStringToDate(String date) {
        Date result = null;
        try {
            // SimpleDateFormat is not thread safe, so each call makes its own.
            result = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
        } catch (ParseException pe) {
            Log.e(TAG, "Could not parse the date: [" + date + "]", pe);
        }
        return result;
    }

    /**
     * Writes a date in {@link #DATE_FORMAT}.
     * 
     * @param date
     *            the date.
     * @return the date text.
     */
    public static String convertDateToString(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * Counts the whole days from one date to another.
     * 
     * @param from
     *            the earlier date.
     * @param to
     *            the later date.
     * @return the number of whole days elapsed from <code>from</code> to <code>to</code>
     *         (negative if <code>to</code> is earlier).
     */
    public static long getDaysDiference(Date from, Date to) {
        return (to.getTime() - from.getTime()) / MILLIS_PER_DAY;
    }
}
