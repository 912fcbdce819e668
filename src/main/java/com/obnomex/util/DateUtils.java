package com.obnomex.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** the given date at 00:00:00.000 (default time zone); null for null */
    public static Date normalizeToDayStart(Date date) {
        if (date == null) return null;
        // Uses the default time zone, so the day boundaries follow the device's zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return normalizeToDayStart(cal).getTime();
    }

    /** sets the calendar to 00:00:00.000 of its day; returns it */
    public static Calendar normalizeToDayStart(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /** the given date at 23:59:59.999 (default time zone); null for null */
    public static Date normalizeToDayEnd(Date date) {
        if (date == null) return null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The day's last millisecond, so a <= comparison covers the whole day.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }

    /** true if both dates fall on the same calendar day (default time zone) */
    public static boolean isSameDay(Date d1, Date d2) {
        if (d1 == null || d2 == null) return false;
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        // The year is checked too because the same DAY_OF_YEAR occurs every year.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /** the date moved by the given number of calendar days */
    public static Date addDay(Date date, int days) {
        // Unlike the other methods, this one does not accept a null date.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Moves by calendar days, not by 24 hour steps, so across a daylight saving change the
        // time of day stays the same.
        cal.add(Calendar.DAY_OF_YEAR, days);
        return cal.getTime();
    }
}
