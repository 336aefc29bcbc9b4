/*
 * Callbacks that CalendarAdapter fires with the shared CalendarInfo when a day is picked or the
 * month steps forward or back.
 */
package org.fenmevex.moml.core.framework;

public interface CalendarListener {
	public abstract void onChangedDateForCalendar(CalendarInfo calInfo);
	public abstract void onClickedNextDateForCalendar(CalendarInfo calInfo);
	public abstract void onClickedPreDateForCalendar(CalendarInfo calInfo);
}
