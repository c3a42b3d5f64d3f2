/*
 * Turns dates, date strings and epoch milliseconds into display strings, either with fixed
 * patterns or as relative spans from Android's DateUtils, and returns the input text when parsing
 * fails.
 */
package com.telnonix.mobile.android.util;

import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static String formatDate(Date date) {

        // Uses the default locale and a 12-hour clock with an AM/PM marker.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd MMM yyyy hh:mm a");
        return dateFormat.format(date);
    }

    public static String newFormatDate(String mDate) {
        // Drops the last ten characters, so a 20-character input keeps its first 10, which must
        // read as yyyy-MM-dd; input shorter than 10 throws.
        String date = mDate.substring(0, mDate.length()-10);
        Format format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date parsedDate = ((DateFormat) format).parse(date);
            // The doubled quote prints a literal apostrophe before the two-digit year.
            Format formatter = new SimpleDateFormat("EEE, MMM d, ''yy");
            return formatter.format(parsedDate);
        }
        catch (ParseException e){

        }

        // On a parse failure the truncated text is returned, not the full input.
        return date;
    }


    public static String getFormatDate(String mTime) {
        String dateToDisplay;
        // Day and month names are parsed in the default locale, so the input must match it.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
        try {
            Date date = sdf.parse(mTime);
            long your_time_in_milliseconds = date.getTime();

            Date dateToday = new Date();
            long time_in_millisecinds = dateToday.getTime();

            // The difference from now is reported no finer than whole minutes.
            dateToDisplay = android.text.format.DateUtils.getRelativeTimeSpanString(your_time_in_milliseconds, time_in_millisecinds, android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();

        } catch (Exception e) {
            // Any failure, including a null input, returns the input unchanged.
            dateToDisplay = mTime;
        }

        return dateToDisplay;
    }

    /**
     * Takes epoch milliseconds and describes them relative to the current time.
     */
    public static String getFormatDate(long mTime) {
        Date dateToday = new Date();
        long time_in_millisecinds = dateToday.getTime();

        return android.text.format.DateUtils.getRelativeTimeSpanString(mTime, time_in_millisecinds, android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();

    }
    
}
