/*
 * Click listener bound to one calendar at construction. Every click calls moveToPreMonth once,
 * whichever view delivered it.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;

import org.fenmevex.moml.framework.pub.ui.MOMLUICalendar;

/**
 * The previous button of a calendar's control bar: shows the month before.
 */
public final class PreDateClickListener implements View.OnClickListener {
	private final MOMLUICalendar calendar;

	public PreDateClickListener(MOMLUICalendar calendar) {
		this.calendar = calendar;
	}

	public void onClick(View v) {
		this.calendar.moveToPreMonth();
	}
}
