/*
 * Converts one solar date to the Korean lunar calendar with ICU and keeps both dates in a
 * seven-slot array that callers read by index; the values last until the next setDate.
 */
package org.fenmevex.moml.core.framework;

import android.icu.util.Calendar;
import android.icu.util.ULocale;

/**
 * A solar date with its Korean lunar date. After setDate(year, month, day) the fields are:
 * 0 year, 1 month, 2 day (the solar date as given, months from 1), 3 lunar year, 4 1 when the
 * lunar month is a leap month and 0 otherwise, 5 lunar month (from 1), 6 lunar day.
 */
public final class CalendarDataSource {
	private final int[] fields = new int[7];
	private final Calendar solar = Calendar.getInstance(ULocale.ROOT);
	private final Calendar lunar = Calendar.getInstance(new ULocale("ko_KR@calendar=dangi"));

	public void setDate(int year, int month, int day) {
		fields[0] = year;
		fields[1] = month;
		fields[2] = day;

		// clear drops the fields left from the previous date before the new one is set.
		solar.clear();
		// Calendar counts months from 0, hence month - 1; noon keeps the instant away from the
		// edges of the day.
		solar.set(year, month - 1, day, 12, 0, 0);
		lunar.setTimeInMillis(solar.getTimeInMillis());

		fields[3] = lunar.get(Calendar.EXTENDED_YEAR) - 2333;
		fields[4] = lunar.get(Calendar.IS_LEAP_MONTH);
		// The lunar month is shifted back to start from 1 as well.
		fields[5] = lunar.get(Calendar.MONTH) + 1;
		fields[6] = lunar.get(Calendar.DAY_OF_MONTH);
	}

	public int getField(int index) {
		return fields[index];
	}

	public int get(int index) {
		return getField(index);
	}
}
