package org.fenmevex.moml.core.framework;

/**
 * One row of HolidayTable: a named day of the year. dateType 1 dates it on the solar calendar,
 * dateType 2 on the lunar calendar (see CalendarDataSource); isHoliday tells a day off from a
 * day that is only marked.
 */
public final class Holiday {
	private final String name;
	private final int month;
	private final int day;
	private final int dateType;
	private final boolean holiday;

	public Holiday(String name, int month, int day, int dateType, boolean holiday) {
		this.name = name;
		this.month = month;
		this.day = day;
		this.dateType = dateType;
		this.holiday = holiday;
	}

	public String getName() {
		return name;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public int getDateType() {
		return dateType;
	}

	public boolean isHoliday() {
		return holiday;
	}
}
