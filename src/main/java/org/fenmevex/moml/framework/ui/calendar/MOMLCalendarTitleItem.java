/*
 * Builds a horizontal row of seven single-line, centred weekday labels from the default locale's
 * short weekday names, and lets its owner size them from a CalendarLayout. The constructor sets
 * each label's text and colour once. applyLayout must then be called, and called again after any
 * layout change, to give each label a grid column's width, the column gap and scaled text.
 */
package org.fenmevex.moml.framework.ui.calendar;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;

import org.fenmevex.moml.core.framework.CalendarLayout;
import org.fenmevex.moml.core.framework.LayoutValueResolver;

/**
 * The row of weekday names over a calendar grid, Sunday first, each in its weekday colour and
 * as wide as a grid column.
 */
public class MOMLCalendarTitleItem extends LinearLayout {
	private final TextView[] names = new TextView[7];

	public MOMLCalendarTitleItem(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		// getShortWeekdays() is indexed by Calendar.SUNDAY (1) to Calendar.SATURDAY (7)
		String[] weekdays = new DateFormatSymbols().getShortWeekdays();
		// Index i runs from 0 for Sunday to 6 for Saturday. The name is read at i + 1 because the
		// symbols array starts at 1, while weekdayColor takes the 0-based index.
		for (int i = 0; i < 7; i++) {
			this.names[i] = new TextView(context);
			this.names[i].setText(weekdays[i + 1]);
			this.names[i].setTextColor(LayoutValueResolver.weekdayColor(i));
			this.names[i].setGravity(Gravity.CENTER);
			this.names[i].setSingleLine(true);
			addView(this.names[i]);
		}
	}

	/**
	 * Sizes the names to the grid's columns and the layout's scale.
	 */
	public void applyLayout(CalendarLayout layout) {
		for (int i = 0; i < 7; i++) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) layout.getCellWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
			// Only the gaps between columns get a margin, so the row spans seven cell widths plus
			// six gaps and lines up with the grid below.
			params.leftMargin = i == 0 ? 0 : (int) layout.getGapX();
			this.names[i].setLayoutParams(params);
			// Text size in pixels scales with the layout: a width ratio of 1.5 gives 18 px.
			this.names[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * layout.getWidthRatio());
		}
	}
}
