/*
 * Keeps one Calendar as the object's current date, along with int copies of its fields, and
 * exposes them as script properties and methods that getObjectApiInfo registers. Strings go in and
 * come out through the shared dateFormat, whose pattern is kept equal to `format`. Each setter
 * writes both its cached field and the calendar. syncFieldsFromCalendar refreshes every cached
 * field after reset or setDate. Most parse failures are reported through the context's setError
 * and return 0 or "". addDate and diffDate treat a date as a duration measured from the instant
 * given by getStartMillis.
 */
package org.fenmevex.moml.framework.pub.object;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.fenmevex.moml.core.framework.CalendarDataSource;
import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.core.framework.Holiday;
import org.fenmevex.moml.core.framework.HolidayTable;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLDate extends DeviceBase {

	public static final String OBJ_NAME = "date";
	
	public static final String YEAR = "year";
	public static final String MONTH = "month";
	public static final String DAY = "day";
	public static final String HOUR = "hour";
	public static final String HOUR12 = "hour12";
	public static final String HOUR24 = "hour24";
	public static final String MIN = "min";
	public static final String SEC = "sec";
	public static final String MILLISEC = "millisec";
	
	/**
	 * Cached result of getStartMillis, shared by all instances; -1 means not yet computed.
	 */
	private static long startMillis = -1;
	
	/**
	 * Used for nearly every parse and format call; setFormat changes its pattern and setLocale
	 * rebuilds it with the same pattern.
	 */
	private SimpleDateFormat dateFormat;
	
	private Calendar calendar;
	private int year;
	private int month;
	private int day;
	private int minute;
	private int second;
	private int millisecond;
	private int hour12;
	private int hour24;
	/**
	 * Overwritten by every getAmPmString call; setAmPm stores its value here without touching the
	 * calendar.
	 */
	private String amPm;
	private String format;
	private Locale locale;

	public static final String CLASS_NAME = MOMLDate.class.getName();
	public static ObjectApiInfo objApiInfo;

	/**
	 * Starts at the current time in English. Month is kept 1-based: Calendar.MONTH is 0-based, so
	 * January is read as 0 and stored as 1. Calendar.HOUR gives 0–11.
	 */
	public MOMLDate(MOMLContext aContext) {
		super(aContext);
		locale = Locale.ENGLISH;
		calendar = Calendar.getInstance(locale);
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DATE);
		hour12 = calendar.get(Calendar.HOUR);
		hour24 = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		second = calendar.get(Calendar.SECOND);
		millisecond = calendar.get(Calendar.MILLISECOND);
		amPm = "";
		format = "yyyy/MM/dd HH:mm:ss";
		dateFormat = new SimpleDateFormat(format, locale);
	}

	/**
	 * The registry is built on the first call and reused after that. Where the second argument is
	 * non-null it maps the script name to a differently named Java member, such as "ampm" to amPm.
	 * The numeric argument of each method entry equals the parameter count of the matching
	 * overload here, such as add with 2 and 3.
	 */
	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo(OBJ_NAME, "1.1.0", "1.1.0", "", MOMLDate.class.getSuperclass());
			objApiInfo.registerMethod("now", null, 0, "1.1.0", "1.1.0", "");
			objApiInfo.registerProperty("locale", null, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("reset", null, 0, "1.1.0", "1.1.0", "");
			objApiInfo.registerProperty("year", null, "1.1.0", "1.1.0", "");
			objApiInfo.registerProperty("month", null, "1.1.0", "1.1.0", "");
			objApiInfo.registerProperty("day", null, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("weekDay", "getWeekDay", 0, "1.1.0", "1.1.0", "");
			objApiInfo.registerProperty("format", null, "1.1.0", "1.1.0", "");
			objApiInfo.registerProperty("hour24", null, "1.1.0", "1.1.0", "");
			objApiInfo.registerProperty("hour12", null, "1.1.0", "1.1.0", "");
			objApiInfo.registerProperty("ampm", "amPm", "1.1.0", "1.1.0", "");
			objApiInfo.registerProperty("min", null, "1.1.0", "1.1.0", "");
			objApiInfo.registerProperty("sec", null, "1.1.0", "1.1.0", "");
			objApiInfo.registerProperty("millisec", null, "1.1.0", "1.1.0", "");
			objApiInfo.registerProperty("date", null, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("getFormatDate", null, 1, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("getYear", null, 1, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("getMonth", null, 1, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("getDay", null, 1, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("getWeekDay", null, 1, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("getHour24", null, 1, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("getHour12", null, 1, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("getAmpm", "getAmPm", 1, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("getMin", null, 1, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("getSec", null, 1, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("getMillisec", null, 1, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("addDate", null, 1, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("diffDate", null, 1, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("diffDay", null, 1, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("add", null, 2, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("addDate", null, 2, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("diffDate", null, 2, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("diffDay", null, 2, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("getFormatDate", null, 2, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("add", null, 3, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("getFormatDate", null, 3, "1.1.0", "1.1.0", "");
		}
		
		return objApiInfo;
	}

	@Override
	public String getDefaultName() {
		return OBJ_NAME;
	}
	
	/**
	 * Formats a fresh Date, so the result ignores and leaves unchanged the instance calendar.
	 */
	public String now() {
		Date date = new Date();
		return dateFormat.format(date);
	}

	/**
	 * Points the calendar at the current time, then re-reads the cached fields so the getters
	 * agree with the returned string.
	 */
	public String reset() {
		calendar.clear();
		calendar.setTime(new Date());
		syncFieldsFromCalendar();
		return getDate();
	}

	private void syncFieldsFromCalendar() {
		// sync java object fields with calendar fields
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DATE);
		hour12 = calendar.get(Calendar.HOUR);
		hour24 = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		second = calendar.get(Calendar.SECOND);
		millisecond = calendar.get(Calendar.MILLISECOND);
	}
	
	/**
	 * Reads the calendar, not the cached fields; both agree as long as changes go through the
	 * setters or syncFieldsFromCalendar.
	 */
	public String getDate() {
		return dateFormat.format(calendar.getTime());
	}
	
	/**
	 * Parses with the current pattern. On ParseException the calendar and fields stay unchanged,
	 * and only a stack trace is printed, with no setError.
	 */
	public void setDate(String date) {
		try {
			calendar.setTime(dateFormat.parse(date));
			syncFieldsFromCalendar();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public int getYear() {
		return year;
	}
	
	/**
	 * The calendar is lenient by default, so an out-of-range value rolls over when the calendar
	 * next computes, while the cached field keeps the raw value until the next sync.
	 */
	public void setYear(int aYear) {
		year = aYear;
		calendar.set(Calendar.YEAR, year);
	}
	
	public int getMonth() {
		return month;
	}
	
	public void setMonth(int aMonth) {
		month = aMonth;
		// Converts the 1-based value back to Calendar's 0-based month, for example 3 for March
		// becomes 2.
		calendar.set(Calendar.MONTH, month - 1);
	}
	
	public int getDay() {
		return day;
	}
	
	public void setDay(int aDay) {
		day = aDay;
		calendar.set(Calendar.DATE, day);
	}
	
	public int getHour24() {
		return hour24;
	}
	
	/**
	 * Only hour24 is cached here; hour12 keeps its old value until the next sync, although the
	 * calendar reflects both.
	 */
	public void setHour24(int aHour24) {
		hour24 = aHour24;
		calendar.set(Calendar.HOUR_OF_DAY, hour24);
	}
	
	public int getHour12() {
		return hour12;
	}
	
	public void setHour12(int aHour12) {
		hour12 = aHour12;
		calendar.set(Calendar.HOUR, hour12);
	}
	
	public int getMin() {
		return minute;
	}
	
	public void setMin(int aMin) {
		minute = aMin;
		calendar.set(Calendar.MINUTE, minute);
	}
	
	public int getSec() {
		return second;
	}
	
	public void setSec(int aSec) {
		second = aSec;
		calendar.set(Calendar.SECOND, second);
	}
	
	public int getMillisec() {
		return millisecond;
	}
	
	public void setMillisec(int aMillisec) {
		millisecond = aMillisec;
		calendar.set(Calendar.MILLISECOND, millisecond);
	}

	/**
	 * Derives the marker from the calendar and also overwrites the cached amPm through
	 * getAmPmString.
	 */
	public String getAmPm() {
		return getAmPmString(calendar);
	}

	public String getAmPm(String date) {
		Calendar cal = Calendar.getInstance(locale);
		try {
			// If parsing fails, cal keeps the current time, so the marker returned is the one for
			// now.
			cal.setTime(dateFormat.parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return getAmPmString(cal);
	}

	public void setAmPm(String aAmPm) {
		amPm = aAmPm;
	}
	
	public String getFormat() {
		return format;
	}

	/**
	 * Parses with a new formatter built from `format` and returns the raw Calendar field. On any
	 * failure it reports through setError and returns 0. Since getMonth adds 1 to this result, a
	 * failed parse gives 1 there. Example: a March date gives MONTH 2, so getMonth returns 3.
	 */
	private int parseField(String date, int field, String functionName) {
		int result = 0;

		SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
		Date target;
		try {
			target = sdf.parse(date);
			Calendar cal = Calendar.getInstance(locale);
			cal.setTime(target);
			result = cal.get(field);
		} catch (Exception e) {
			e.printStackTrace();
			getMomlContext().setError("date.parse", "date prase Exception", e.getMessage() + ": date." + functionName + "('" + date + "')");
		}
		return result;
	}
	public int getYear(String date) {
		return parseField(date, Calendar.YEAR, "getYear");
	}
	
	public int getMonth(String date) {
		return parseField(date, Calendar.MONTH, "getMonth") + 1;
	}
	
	public int getDay(String date) {
		return parseField(date, Calendar.DATE, "getDay");				
	}
	
	public int getHour24(String date) {
		return parseField(date, Calendar.HOUR_OF_DAY, "getHour24");		
	}
	
	public int getHour12(String date) {
		// Calendar.HOUR runs from 0 to 11, so a noon or midnight time gives 0.
		return parseField(date, Calendar.HOUR, "getHour12");		
	}
		
	public int getMin(String date) {
		return parseField(date, Calendar.MINUTE, "getMin");		
	}
		
	public int getSec(String date) {
		return parseField(date, Calendar.SECOND, "getSec");		
	}
	
	public int getMillisec(String date) {
		return parseField(date, Calendar.MILLISECOND, "getMillisec");		
	}

	public void setFormat(String aFormat) {
		try {
			// applyPattern throws on a bad pattern before `format` is assigned, so the two stay
			// matched and the old pattern remains in use.
			dateFormat.applyPattern(aFormat);
			format = aFormat;
		} catch (Exception e) {
			e.printStackTrace();
			getMomlContext().setError("date.parse", "invalid format", e.getMessage() + " : " + aFormat);
		}
		
	}
	
	/**
	 * Returns 1 when the property name was handled and 0 otherwise. The value is truncated by the
	 * int cast, so 3.9 sets 3. Plain "hour" is not accepted here, only hour12 and hour24.
	 */
	public int setPropertyDouble(String property, double value) {
		if (property.equals(YEAR))
			this.setYear((int)value);
		else if (property.equals(MONTH))
			this.setMonth((int)value);
		else if (property.equals(DAY))
			this.setDay((int)value);
		else if (property.equals(HOUR12))
			this.setHour12((int)value);
		else if (property.equals(HOUR24))
			this.setHour24((int)value);
		else if (property.equals(MIN))
			this.setMin((int)value);
		else if (property.equals(SEC))
			this.setSec((int)value);
		else if (property.equals(MILLISEC))
			this.setMillisec((int)value);
		else
			return 0;
		return 1;
	}
	
	/**
	 * Returns 1 when the property was handled, 0 for any other name.
	 */
	public int setPropertyString(String property, String value) {
		if (property.equals("format"))
			this.setFormat(value);
		else if (property.equals("ampm"))
			this.setAmPm(value);
		else
			return 0;
		return 1;
	}
	
	public String add(String date, String option, int value) {
		Date target;

		Calendar cal = Calendar.getInstance(locale);
		try {
			// On failure cal still holds the current time, so the addition below is applied to now
			// and its result returned along with the error.
			target = dateFormat.parse(date);
			cal.setTime(target);
		} catch (ParseException e) {
			e.printStackTrace();
			getMomlContext().setError("date.parse", "date prase Exception", "date.add date:" + date + ", format:" + format + ", type:" + option + ", addNum:" + value);
		}
		
		return add(cal, option, value);
	}
	
	public String add(String option, int value) {
		Calendar cal = Calendar.getInstance(locale);
		// Works on a copy, so the instance calendar and its cached fields are not moved.
		cal.setTime(calendar.getTime());
		
		return add(cal, option, value);
	}
	
	/**
	 * Mutates the Calendar it is given, whose parameter name hides the field. "hour" maps to
	 * HOUR_OF_DAY. Any other option, such as millisec, leaves the date as it is and just formats
	 * it. Calendar.add carries overflow into larger fields and clamps the day, so one month after
	 * January 31 gives the last day of February.
	 */
	public String add(Calendar calendar, String option, int value) {
		String dateFormatString = "";
		if (option.equals(YEAR)) {
			calendar.add(Calendar.YEAR, value);
		} else if (option.equals(MONTH)) {
			calendar.add(Calendar.MONTH, value);
		} else if (option.equals(DAY)) {
			calendar.add(Calendar.DATE, value);
		} else if (option.equals(HOUR)) {
			calendar.add(Calendar.HOUR_OF_DAY, value);
		} else if (option.equals(MIN)) {
			calendar.add(Calendar.MINUTE, value);
		} else if (option.equals(SEC)) {
			calendar.add(Calendar.SECOND, value);
		}
		dateFormatString = dateFormat.format(calendar.getTime());
		return dateFormatString;
	}
	
	/**
	 * Formats the instance calendar with a one-off pattern. An invalid pattern makes the
	 * SimpleDateFormat constructor throw, which is caught and turned into "" plus an error.
	 */
	public String getFormatDate(String format) {
		SimpleDateFormat sdf;
		String result;
		try {
			sdf = new SimpleDateFormat(format, locale);
			result = sdf.format(calendar.getTime());
		} catch (Exception e) {
			e.printStackTrace();		
			getMomlContext().setError("date.parse", "date prase Exception", e.getMessage() + ": date.getFormatDate('" + format + "')");
			result = "";
		}

		return result;
	}
	
	/**
	 * Parses with the instance pattern (this.format) and re-formats with the pattern passed in. It
	 * returns "" without an error when MOMLMisc.isNotEmpty rejects the date, and "" with an error
	 * on parse failure.
	 */
	public String getFormatDate(String date, String format) {
		if (!MOMLMisc.isNotEmpty(date))
			return "";
		
		SimpleDateFormat sdf;
		Date target;
		String result = "";
		try {
			sdf = new SimpleDateFormat(this.format, locale);
			target = sdf.parse(date);
			sdf = new SimpleDateFormat(format, locale);
			result = sdf.format(target);
		} catch (Exception e) {
			e.printStackTrace();
			getMomlContext().setError("date.parse", "date prase Exception", e.getMessage() + ": date.getFormatDate('" + date + "', '" + format + "')");
		}
		
		return result;
	}
	
	@Deprecated
	public String getFormatDate(String fromFormat, String toFormat, String date) {
		if (!MOMLMisc.isNotEmpty(date))
			return "";

		getMomlContext().setError("deprecated", null, "\"date.getFormatDate(3)\" is deprecated, use \"getFormatDate(2)\".");

		SimpleDateFormat sdf = new SimpleDateFormat(fromFormat, locale);
		Date target = new Date();
		String result = null;
		try {
			target = sdf.parse(date);
			sdf = new SimpleDateFormat(toFormat, locale);
			result = sdf.format(target);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	public String getWeekDay() {
		// Round-trips through the formatted string, so parts of the time that the pattern lacks
		// are dropped, though the weekday is kept as long as the pattern carries the full date.
		return getWeekDay(getDate());
	}
	
	public String getWeekDay(String date) {
		Calendar cal = Calendar.getInstance(locale);
		Date target = null;
		try {
			target = dateFormat.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
		cal.setTime(target);
		DateFormatSymbols dfs = new DateFormatSymbols(locale);
		
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, and getWeekdays is indexed by those same
		// constants with an empty slot 0, so it can be indexed directly. The name comes from the
		// instance locale.
		return dfs.getWeekdays()[cal.get(Calendar.DAY_OF_WEEK)];
	}

	public String getMonthStr(String date) {
		Calendar cal = Calendar.getInstance(locale);
		Date target = null;
		try {
			target = dateFormat.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
		cal.setTime(target);
		DateFormatSymbols dfs = new DateFormatSymbols(Locale.ENGLISH);
		
		// Month names are always English, whatever the instance locale. Calendar.MONTH is 0-based,
		// matching the getMonths index.
		return dfs.getMonths()[cal.get(Calendar.MONTH)];
	}

	public String addDate(String date1, String date2) {
		Date date01, date02;
		try {
			date01 = dateFormat.parse(date1);
			date02 = dateFormat.parse(date2);
		} catch (ParseException e) {
			e.printStackTrace();
			getMomlContext().setError("date.parse", "date prase Exception", e.getMessage() + "date.addDate('" + date1 + "', '" + date2 + "')");
			return "";
		}
		
		long gap1 = date01.getTime();
		long gap2 = date02.getTime();
		
		// Treats date2 as an offset from the start instant: the result is date1 + (date2 − start).
		// So a date2 exactly one day after the start instant moves date1 forward by one day.
		Date date = new Date(gap1 + gap2 - getStartMillis());
		return dateFormat.format(date);
	}

	public String addDate(String date) {
		return addDate(dateFormat.format(calendar.getTime()), date);
	}

	
	public String diffDate(String date1, String date2) {
		Date date01, date02;
		try {
			date01 = dateFormat.parse(date1);
			date02 = dateFormat.parse(date2);
		} catch (ParseException e) {
			e.printStackTrace();
			getMomlContext().setError("date.parse", "date prase Exception", e.getMessage() + "date.diffDate('" + date1 + "', '" + date2 + "')");
			return "";
		}
		
		long gap1 = date01.getTime();
		long gap2 = date02.getTime();
		
		String ret;

		// date1 must not be later than date2. Otherwise an error is reported and "" returned.
		if (gap1 > gap2) {
			getMomlContext().setError("date.invalidValue", "invalid date value", date1 + " is larger than " + date2);
			ret = "";
		} else {
			// Expresses the gap as a date after the start instant, so two dates 36 hours apart
			// come out as start plus 1 day 12 hours.
			Date date = new Date(gap2 - gap1 + getStartMillis());	
			ret = dateFormat.format(date);
		}

		return ret;
	}

	public String diffDate(String date) {
		return diffDate(dateFormat.format(calendar.getTime()), date);
	}

	/**
	 * Parses the start day once with a default-locale, default-zone formatter and caches it in
	 * startMillis. If that parse fails, the fixed constant is cached instead.
	 */
	private static long getStartMillis() {
		long gap = 0;

		if (startMillis != -1) {
			gap = startMillis;
		} else {
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
			try {
				Date date = format.parse("0001/01/01");
				gap = date.getTime();
				startMillis = gap;
			} catch (ParseException e) {
				gap = -62135802000000L;
				startMillis = gap;
			}
		}

		return gap;
	}

	public int diffDay(String date) {
		return diffDay(dateFormat.format(calendar.getTime()), date);
	}
	/**
	 * Counts calendar-day boundaries, not elapsed 24-hour periods. Parse failure returns 0 without
	 * setError.
	 */
	public int diffDay(String date1, String date2) {
		Date date01, date02;
		long diffDay = 0;
		try {
			date01 = dateFormat.parse(date1);
			date02 = dateFormat.parse(date2);

			// Adding the zone offset turns each UTC instant into local wall-clock millis, so day
			// boundaries fall at local midnight.
			long gap1 = date01.getTime() + dateFormat.getTimeZone().getOffset(date01.getTime());
			long gap2 = date02.getTime() + dateFormat.getTimeZone().getOffset(date02.getTime());
			
			// 86400000 ms per day
			gap1 = gap1 - (gap1 % 86400000L);
			// Whole local days since the epoch. 23:00 on one day and 01:00 the next are 2 hours
			// apart but give day numbers differing by 1.
			gap1 = gap1 / 86400000L;
			
			gap2 = gap2 - (gap2 % 86400000L);
			gap2 = gap2 / 86400000L;

			diffDay = gap2 - gap1;
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return (int) diffDay;
	}
	
	public int week() {
		// The week number follows the calendar locale's first-day-of-week and minimal-days
		// settings.
		return calendar.get(Calendar.WEEK_OF_MONTH);
	}
	
	public int weekDay() {
		// Shifts to 0 for Sunday through 6 for Saturday.
		return calendar.get(Calendar.DAY_OF_WEEK) - 1;
	}
	
	private String getAmPmString(Calendar cal) {
		DateFormatSymbols dfs = new DateFormatSymbols(locale);
		// AM_PM is 0 or 1 and indexes the locale's marker pair. The result is lower-cased with US
		// rules and cached in amPm.
		amPm = dfs.getAmPmStrings()[cal.get(Calendar.AM_PM)].toLowerCase(Locale.US);

		return amPm;
	}

	/**
	 * The name must equal a Locale's toString exactly, for example "en_US". An unmatched name
	 * leaves the formatter, calendar and locale as they were, with no error.
	 */
	public void setLocale(String aLocale) {
		Locale loc = MOMLDate.findLocale(aLocale);
		
		if (loc != null) {
			dateFormat = new SimpleDateFormat(dateFormat.toPattern(), loc);
			// Calendar.getInstance starts the new calendar at the current time.
			calendar = Calendar.getInstance(loc);
			locale = loc;
		}
	}
	
	public String getLocale() {
		return locale.toString();			
	}
	
	/**
	 * Linear scan of the JVM's available locales; returns null when none matches.
	 */
	private static Locale findLocale(String localeStr) {
	    Locale[] locales = Locale.getAvailableLocales();
	    Locale retval = null;
	    
	    for(Locale locale: locales) {
	        if(localeStr.equals(locale.toString()))
	            return locale;
	    }
	    
	    return retval;       
	}
	
	/**
	 * Returns 1 when the parsed date is a Sunday or matches a holiday entry, otherwise 0. A parse
	 * failure also returns 0.
	 */
	public int isHoliday(String date) {
		int holiday = 0;
		Calendar cal = Calendar.getInstance(locale);
		CalendarDataSource cds = new CalendarDataSource();
		Date target = null;
		try {
			target = dateFormat.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return holiday;
		}
		cal.setTimeInMillis(target.getTime());
		
		int currentYear = cal.get(Calendar.YEAR);
		int currentMonth = cal.get(Calendar.MONTH) + 1;
		int currentDay = cal.get(Calendar.DAY_OF_MONTH);

		// The data source must be given the date before its get calls in the type 2 branch below.
		cds.setDate(currentYear, currentMonth, currentDay);	
		
		// case for sunday
		if (cal.get(Calendar.DAY_OF_WEEK)-1 == 0) {
			return 1;
		} else {
			Holiday[] holidays = HolidayTable.HOLIDAYS;
	        // Only the first 16 entries of HolidayTable.HOLIDAYS are checked, and the first match
	        // returns 1.
	        for (int i = 0; i < 16; i++) {
	            // type 1 compares the calendar's month and day, type 2 those of the data source
	            if (holidays[i].getDateType() == 1) {

	                if (cal.get(Calendar.MONTH) + 1 == holidays[i].getMonth() && 
	                		currentDay == holidays[i].getDay()) {
	                    return 1;
	                }
	                    
	            } else if (holidays[i].getDateType() == 2) {
	                    
	                if (cds.get(5) == holidays[i].getMonth() && 
	                		cds.get(6) == holidays[i].getDay()) {
	                    return 1;
	                }
	            }
	        }
			
		}
		
		return holiday;
	}
}
