package org.braledex.openam.utils;

import java.util.Calendar;

/**
 * The server's clock.
 */
public final class Time {

    private Time() {
    }

    /**
     * Returns the current time.
     *
     * @return milliseconds since the epoch.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Returns a calendar set to the current time.
     *
     * @return the calendar.
     */
    public static Calendar getCalendarInstance() {
        Calendar calendar = Calendar.getInstance();
        // The time comes from currentTimeMillis, so the calendar and the millisecond reading share
        // one clock.
        calendar.setTimeInMillis(currentTimeMillis());
        return calendar;
    }
}
