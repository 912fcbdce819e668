package com.obnomex.p4p.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One billing period of an auto renewing store subscription.
 */
public class AutoAboPeriod {

	public final Date start;
	public final Date end;

	public AutoAboPeriod(Date start, Date end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * Splits the time from the first purchase until now into the renewal periods of the subscription:
	 * months for 30, 60, 90 and 180 days, a year for 365 days, else the given days.
	 *
	 * @return the periods in order; at least the first one
	 */
	public static List<AutoAboPeriod> calcPeriods(Date startDate, Date now, int subscriptionPeriodDays) {
		List<AutoAboPeriod> periods = new ArrayList<AutoAboPeriod>();
		Date start = startDate;
		int n = 0;
		// do-while so that at least one period is returned, even when now is before startDate.
		do {
			n++;
			// counted from the first start, so that month ends do not shift the following periods
			Calendar c = Calendar.getInstance();
			c.setTime(startDate);
			// With a start of Jan 31 and 30 days, n=1 gives Feb 28 or 29 and n=2 gives Mar 31, not
			// Mar 28.
			addPeriods(c, subscriptionPeriodDays, n);
			Date end = c.getTime();
			periods.add(new AutoAboPeriod(start, end));
			// Each period starts where the previous one ended, so there are no gaps.
			start = end;
		} while (!start.after(now));
		return periods;
	}

	private static void addPeriods(Calendar c, int days, int n) {
		switch (days) {
			case 30:
				c.add(Calendar.MONTH, n);
				break;
			case 60:
				c.add(Calendar.MONTH, 2 * n);
				break;
			case 90:
				c.add(Calendar.MONTH, 3 * n);
				break;
			case 180:
				c.add(Calendar.MONTH, 6 * n);
				break;
			case 365:
				c.add(Calendar.YEAR, n);
				break;
			default:
				// Values below 1 count as one day, so the loop always advances and ends.
				c.add(Calendar.DAY_OF_YEAR, (days < 1 ? 1 : days) * n);
				break;
		}
	}
}
