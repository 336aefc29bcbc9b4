/*
 * A single mutable static shared by every calendar, so changing it affects each calendar laid out
 * after the change.
 */
package org.fenmevex.moml.core.framework;

/**
 * Shared calendar settings. controlBarMode is the mode a calendar that shows its control bar
 * gives its CalendarLayout: 0 lays the calendar out without the bar, 1 with it.
 */
public final class CalendarConstants {
	public static int controlBarMode = 1;

	private CalendarConstants() {
	}
}
