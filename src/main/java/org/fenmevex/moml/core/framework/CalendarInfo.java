/*
 * A plain holder of one calendar month's values, all public and unchecked. It computes nothing, so
 * whoever fills it must keep the counts consistent with one another.
 */
package org.fenmevex.moml.core.framework;

import java.util.Calendar;

/**
 * The month a calendar shows and where its days fall in the grid of 7 columns.
 *
 * year, month (1 to 12) and day are the shown month and its selected day (0: none). calendar
 * stands on the first day of that month. The grid holds startIndex cells of the month before,
 * then cellCount days up to monthEndIndex, then cells of the month after up to endIndex, so that
 * it has lineCount full weeks. titleWeekCount is the number of days of the month before, which
 * the leading cells count up to.
 */
public final class CalendarInfo {
	public Calendar calendar;
	public int year;
	public int month;
	public int day;

	/**
	 * For example, when the 1st falls in the fourth column, startIndex is 3.
	 */
	public int startIndex;
	public int cellCount;
	public int monthEndIndex;
	public int endIndex;
	public int lineCount;
	public int titleWeekCount;
}
