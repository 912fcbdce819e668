package com.obnomex.util.dateorder;

/**
 * An item ordered by date (year, month) and, within one date, by its order index.
 */
public interface DateOrdered {

	public long getTime();

	public int getYear();

	public int getMonth();

	/**
	 * Breaks ties between items of the same year and month.
	 */
	public int getOrderIdx();
}
