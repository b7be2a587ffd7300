/*
 * Tells whether the device's local time falls in the night window.
 */
package com.yh.dunno.helpers;

import java.util.Calendar;

public class DateTimeHelper {

    public static boolean isNightTime() {
        final Calendar calendar = Calendar.getInstance();
        // Calendar.HOUR runs 0–11. Evening means 10 and 11 PM, and morning means 0–7 AM, so night
        // spans 22:00 to 07:59.
        final int hourOfDay = calendar.get(Calendar.HOUR);
        final boolean isNightTimeEvening =
                hourOfDay > 9 && calendar.get(Calendar.AM_PM) != Calendar.AM;
        final boolean isNightTimeMorning =
                hourOfDay < 8 && calendar.get(Calendar.AM_PM) == Calendar.AM;
        return isNightTimeEvening || isNightTimeMorning;
    }
}
