/*
 * An immutable bundle of references to one calendar's views, passed around in place of the
 * factory. It creates nothing and only returns the views it was given.
 */
package org.fenmevex.moml.core.framework;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.fenmevex.moml.framework.ui.calendar.MOMLCalendarTitleItem;

/**
 * The views CalendarViewFactory built for a calendar: the control bar with the previous and next
 * buttons around the title, the row of weekday names, and the container of the day grid.
 */
public final class CalendarViewHolder {
	/**
	 * The fields are final, so a holder keeps pointing at its own set of views even after the
	 * factory builds another set.
	 */
	private final LinearLayout controlBarLayout;
	private final Button prevButton;
	private final TextView titleView;
	private final Button nextButton;
	private final MOMLCalendarTitleItem titleItem;
	private final FrameLayout calendarContainer;
	private final GridView gridView;

	/**
	 * Takes the views in the order createHolder passes them and does not check them for null, so a
	 * holder made before build holds nulls.
	 */
	public CalendarViewHolder(LinearLayout controlBarLayout, Button prevButton, TextView titleView, Button nextButton,
			MOMLCalendarTitleItem titleItem, FrameLayout calendarContainer, GridView gridView) {
		this.controlBarLayout = controlBarLayout;
		this.prevButton = prevButton;
		this.titleView = titleView;
		this.nextButton = nextButton;
		this.titleItem = titleItem;
		this.calendarContainer = calendarContainer;
		this.gridView = gridView;
	}

	public LinearLayout getControlBarLayout() {
		return controlBarLayout;
	}

	public Button getPrevButton() {
		return prevButton;
	}

	public TextView getTitleView() {
		return titleView;
	}

	public Button getNextButton() {
		return nextButton;
	}

	public MOMLCalendarTitleItem getTitleItem() {
		return titleItem;
	}

	public FrameLayout getCalendarContainer() {
		return calendarContainer;
	}

	public GridView getGridView() {
		return gridView;
	}
}
