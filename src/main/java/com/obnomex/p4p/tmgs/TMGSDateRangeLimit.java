/*
 * Parses a compact length such as "30d" or "2y" and uses it to bound one end of a date range.
 * parseParam builds instances. getMaxEndDate and getMinStartDate shift a date forward or back by
 * that length with Calendar, and limitEndDate and limitStartDate cap the shifted date against an
 * outer bound. Each instance reuses one Calendar, so concurrent calls on the same instance would
 * interfere.
 */
package com.obnomex.p4p.tmgs;

import java.util.Calendar;
import java.util.Date;

public class TMGSDateRangeLimit
{
    public static enum TYPE
    {
        DAYS,
        WEEKS,
        MONTHS,
        YEARS,
    }

    protected Calendar mCalendar = null;
    protected TYPE mType;
    protected int mNumber;

    protected TMGSDateRangeLimit()
    {
        mCalendar = Calendar.getInstance();
    }

    /**
     * Expects a non-negative integer followed by one of d, w, m or y; for example, "3w" gives 3
     * WEEKS. Null, a negative number, a non-numeric prefix, a lone suffix such as "d" (empty
     * number) or an unknown suffix such as "5x" all return null.
     */
    public static TMGSDateRangeLimit parseParam(String param)
    {
        if (param == null)
        {
            return null;
        }

        TMGSDateRangeLimit result = new TMGSDateRangeLimit();

        try
        {
            result.mNumber = Integer.parseInt(param.substring(0, param.length() - 1));
            if (result.mNumber < 0)
            {
                return null;
            }

            if (param.endsWith("d"))
            {
                result.mType = TYPE.DAYS;
                return result;
            }
            if (param.endsWith("w"))
            {
                result.mType = TYPE.WEEKS;
                return result;
            }
            if (param.endsWith("m"))
            {
                result.mType = TYPE.MONTHS;
                return result;
            }
            if (param.endsWith("y"))
            {
                result.mType = TYPE.YEARS;
                return result;
            }
        }
        catch (Throwable t)
        {
        }

        return null;
    }

    /**
     * Calendar.add adjusts the day of the month when needed; for example, Jan 31 plus "1m" lands
     * on the last day of February.
     */
    public Date getMaxEndDate(Date startDate)
    {
        switch (mType)
        {
            case DAYS:
                mCalendar.setTime(startDate);
                mCalendar.add(Calendar.DAY_OF_YEAR, mNumber);
                return mCalendar.getTime();

            case WEEKS:
                mCalendar.setTime(startDate);
                mCalendar.add(Calendar.WEEK_OF_YEAR, mNumber);
                return mCalendar.getTime();

            case MONTHS:
                mCalendar.setTime(startDate);
                mCalendar.add(Calendar.MONTH, mNumber);
                return mCalendar.getTime();

            case YEARS:
                mCalendar.setTime(startDate);
                mCalendar.add(Calendar.YEAR, mNumber);
                return mCalendar.getTime();
        }

        return startDate;
    }

    public Date getMinStartDate(Date endDate)
    {
        switch (mType)
        {
            case DAYS:
                mCalendar.setTime(endDate);
                mCalendar.add(Calendar.DAY_OF_YEAR, -mNumber);
                return mCalendar.getTime();

            case WEEKS:
                mCalendar.setTime(endDate);
                mCalendar.add(Calendar.WEEK_OF_YEAR, -mNumber);
                return mCalendar.getTime();

            case MONTHS:
                mCalendar.setTime(endDate);
                mCalendar.add(Calendar.MONTH, -mNumber);
                return mCalendar.getTime();

            case YEARS:
                mCalendar.setTime(endDate);
                mCalendar.add(Calendar.YEAR, -mNumber);
                return mCalendar.getTime();
        }

        return endDate;
    }

    /**
     * Returns whichever is earlier: startDate plus the length, or maxEndDate. Example: a start of
     * Mar 1 with "7d" and a maximum of Mar 5 gives Mar 5.
     */
    public Date limitEndDate(Date startDate, Date maxEndDate)
    {
        Date d = getMaxEndDate(startDate);
        if (d.after(maxEndDate))
        {
            return maxEndDate;
        }

        return d;
    }

    /**
     * The mirror of limitEndDate: returns whichever is later, endDate minus the length or
     * minStartDate.
     */
    public Date limitStartDate(Date minStartDate, Date endDate)
    {
        Date d = getMinStartDate(endDate);
        if (d.before(minStartDate))
        {
            return minStartDate;
        }

        return d;
    }
}
