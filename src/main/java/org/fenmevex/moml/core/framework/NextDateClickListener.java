/*
 * Passes any click on its view to the calendar's moveToNextMonth. The calendar is fixed when the
 * listener is made, and the clicked view is not used.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;

import org.fenmevex.moml.framework.pub.ui.MOMLUICalendar;

/**
 * The next button of a calendar's control bar: shows the month after.
 */
public final class NextDateClickListener implements View.OnClickListener {
	private final MOMLUICalendar calendar;

	public NextDateClickListener(MOMLUICalendar calendar) {
		this.calendar = calendar;
	}

	public void onClick(View v) {
		this.calendar.moveToNextMonth();
	}
}
