/*
 * Static helpers for formatting durations and dates, all built on the default Calendar, so their
 * results depend on the device's time zone and clock.
 */
package com.lee.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time helpers in the device's time zone.
 */
public class DateHelper {

    private static final int SECONDS_IN_DAY = 24 * 60 * 60;

    private DateHelper() {
    }

    /**
     * 1500 gives "1.500".
     */
    public static String millisecondToSecondString(long milliseconds) {
        // Locale.US keeps the decimal mark a dot whatever the device locale; for example, 1234
        // gives "1.234".
        return String.format(Locale.US, "%.3f", milliseconds / 1000.0);
    }

    /**
     * Today at 00:00:00.000.
     */
    public static Date getStartOfToday() {
        // Only the time fields are set on a calendar for now, so the date part stays today's.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Today at 23:59:59.999.
     */
    public static Date getEndOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * An event (times in epoch seconds) is all day when it starts at midnight and runs at least to
     * the last minute of that day (23:59).
     */
    public static boolean isAllDay(int startSeconds, int endSeconds) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(startSeconds * 1000L);
        boolean startsAtMidnight = start.get(Calendar.HOUR_OF_DAY) == 0
                && start.get(Calendar.MINUTE) == 0;
        // SECONDS_IN_DAY - 60 is 86340, so an event from 00:00 to 23:59 on one day (86340 s)
        // counts, while one ending at 23:58 does not. The end's own time of day is never checked,
        // and for the start only hour and minute are, not seconds.
        return startsAtMidnight && (endSeconds - startSeconds) >= SECONDS_IN_DAY - 60;
    }

    /**
     * The English ordinal suffix of a day of the month: 1 "st", 2 "nd", 3 "rd", 11 to 13 "th",
     * 21 "st", 22 "nd", 23 "rd", 31 "st", every other day "th".
     */
    public static String getDayOfMonthSuffix(int day) {
        // Checked first, because their last digits would otherwise give "st", "nd" and "rd".
        if (day >= 11 && day <= 13) {
            return "th";
        }
        switch (day % 10) {
            case 1: return "st";
            case 2: return "nd";
            case 3: return "rd";
            default: return "th";
        }
    }
}
