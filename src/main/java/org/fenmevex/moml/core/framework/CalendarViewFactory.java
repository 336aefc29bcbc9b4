/*
 * Creates and positions the Android views of a calendar. build makes the views and must run before
 * createHolder or refresh, both of which read the fields it sets. createHolder hands the current
 * set of views to a CalendarViewHolder. applyLayout only stores a CalendarLayout, and refresh
 * pushes that layout's sizes, margins, colours and text sizes into the views. The grid reads the
 * stored layout directly each time it measures.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.fenmevex.moml.framework.ui.calendar.MOMLCalendarTitleItem;

/**
 * Builds the views of a calendar control and places them by its CalendarLayout.
 *
 * The calendar is a frame: the control bar at the top (left out when the layout's control bar
 * mode is 0), the weekday names below it, then after the title spacing the container of the
 * day grid. The names and the grid are the layout's width, centred by its side margin; the grid
 * has 7 columns of the cell width with the layout's gaps between them, which show the
 * grid's colour. The grid takes the layout's grid size each time it is measured, so a month
 * with another number of weeks resizes it.
 */
public final class CalendarViewFactory {
	private static final int GAP_COLOR = 0xffdddddd;

	private final Context context;
	/**
	 * A default layout, so the grid can be measured before applyLayout is ever called.
	 */
	private CalendarLayout layout = new CalendarLayout();

	private LinearLayout controlBarLayout;
	private Button prevButton;
	private TextView titleView;
	private Button nextButton;
	private MOMLCalendarTitleItem titleItem;
	private FrameLayout calendarContainer;
	private GridView gridView;

	public CalendarViewFactory(Context context) {
		this.context = context;
	}

	/**
	 * Creates a new set of the views.
	 */
	public void build() {
		// Calling build again replaces every field, so holders made earlier keep the old views.
		this.prevButton = createButton("<");
		this.nextButton = createButton(">");
		this.titleView = new TextView(this.context);
		this.titleView.setGravity(Gravity.CENTER);
		this.titleView.setTextColor(Color.WHITE);

		this.controlBarLayout = new LinearLayout(this.context);
		this.controlBarLayout.setOrientation(LinearLayout.HORIZONTAL);
		this.controlBarLayout.addView(this.prevButton);
		// Width 0 with weight 1 gives the title all the space in the bar that the two buttons
		// leave.
		this.controlBarLayout.addView(this.titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		this.controlBarLayout.addView(this.nextButton);

		this.titleItem = new MOMLCalendarTitleItem(this.context);

		this.gridView = new CalendarGridView(this.context);
		// NO_STRETCH keeps every column at exactly the cell width set in refresh, so the gaps stay
		// the width the layout gives.
		this.gridView.setNumColumns(7);
		this.gridView.setStretchMode(GridView.NO_STRETCH);
		this.gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		this.gridView.setVerticalScrollBarEnabled(false);
		this.calendarContainer = new FrameLayout(this.context);
		this.calendarContainer.addView(this.gridView);
	}

	private Button createButton(String text) {
		Button button = new Button(this.context);
		button.setText(text);
		button.setTextColor(Color.WHITE);
		button.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Both kinds of minimum are cleared, TextView's minimum width and height as well as View's
		// minimum, because either one would keep the button larger than the bar height.
		button.setMinWidth(0);
		button.setMinimumWidth(0);
		button.setMinHeight(0);
		button.setMinimumHeight(0);
		button.setPadding(0, 0, 0, 0);
		return button;
	}

	public CalendarViewHolder createHolder() {
		return new CalendarViewHolder(this.controlBarLayout, this.prevButton, this.titleView, this.nextButton,
				this.titleItem, this.calendarContainer, this.gridView);
	}

	/**
	 * The layout refresh places the views by.
	 */
	public void applyLayout(CalendarLayout layout) {
		// The views change only at the next refresh, but the grid's next measure already uses this
		// layout.
		this.layout = layout;
	}

	/**
	 * Places and sizes the views by the layout.
	 */
	public void refresh() {
		CalendarLayout l = this.layout;
		// The layout values are floats truncated to whole pixels; for example, 47.8 becomes 47.
		int barHeight = (int) l.getControlBarHeight();
		int side = (int) l.getMarginSide();
		int gridWidth = (int) l.getWidth();

		this.controlBarLayout.setBackgroundDrawable(new ColorDrawable(l.getHeaderColor()));
		// Text scales with the layout's width ratio; for example, 16 × 1.5 gives 24 pixels.
		this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * l.getWidthRatio());
		this.prevButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * l.getWidthRatio());
		this.nextButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * l.getWidthRatio());
		// The buttons are square: each is as wide as the bar is high.
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(barHeight, ViewGroup.LayoutParams.MATCH_PARENT);
		this.prevButton.setLayoutParams(buttonParams);
		// A copy, so the two buttons do not share one params object.
		this.nextButton.setLayoutParams(new LinearLayout.LayoutParams(buttonParams));
		this.controlBarLayout.setLayoutParams(frameParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight, 0, 0));

		this.titleItem.applyLayout(l);
		this.titleItem.setLayoutParams(frameParams(gridWidth, (int) l.getTitleHeight(), side, barHeight));

		this.gridView.setColumnWidth((int) l.getCellWidth());
		this.gridView.setHorizontalSpacing((int) l.getGapX());
		this.gridView.setVerticalSpacing((int) l.getGapY());
		// Inside the container the grid is only indented; the container's top margin at gridTop
		// sets its vertical position.
		this.gridView.setLayoutParams(frameParams(gridWidth, (int) l.getHeight(), side, 0));
		this.calendarContainer.setLayoutParams(frameParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, (int) l.getGridTop()));
		this.gridView.setBackgroundDrawable(new ColorDrawable(GAP_COLOR));
	}

	private final class CalendarGridView extends GridView {
		CalendarGridView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The parent's specs are ignored: the grid always measures to exactly the width and
			// height of the factory's current layout.
			super.onMeasure(MeasureSpec.makeMeasureSpec((int) layout.getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int) layout.getHeight(), MeasureSpec.EXACTLY));
		}
	}

	private static FrameLayout.LayoutParams frameParams(int width, int height, int left, int top) {
		// LEFT|TOP gravity makes the margins act as offsets from the frame's top-left corner.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.LEFT | Gravity.TOP);
		params.leftMargin = left;
		params.topMargin = top;
		return params;
	}
}
