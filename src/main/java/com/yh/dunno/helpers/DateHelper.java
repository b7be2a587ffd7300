/*
 * Formats epoch-millisecond values as text, either with a given pattern or in the default locale's
 * short date and time style.
 */
package com.yh.dunno.helpers;

import android.text.format.DateFormat;

import java.util.Locale;

public class DateHelper {

    /**
     * "hh" is a 12-hour clock and the pattern has no AM/PM marker, so 13:05 shows as 01:05.
     */
    public static String dd_mm_yyyy__hh_mm_ss = "dd/MM/yyyy hh:mm:ss";

    /**
     * dateInMilliseconds must be a decimal long string; otherwise Long.parseLong throws
     * NumberFormatException.
     */
    public static String convertDate(String dateInMilliseconds,String dateFormat) {
        return DateFormat.format(dateFormat, Long.parseLong(dateInMilliseconds)).toString();
    }

    public static String toLocalDateTime(final Long milliseconds) {
        return java.text.DateFormat
                .getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT, Locale.getDefault())
                .format(milliseconds);
    }
}
