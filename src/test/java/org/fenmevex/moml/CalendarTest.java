/*
 * Loads a calendar page and checks the CALENDAR control through the views it builds: a GridView of
 * MOMLCalendarItem cells and a bar whose buttons step the month around a title. Every test starts
 * from the page's opening month, October 2024, and moves by button, script call, swipe or a tap on
 * a neighbour cell before reading cells by grid position. In the opening month two leading cells
 * come first, so position p holds day p - 1; other months shift by their own count of leading
 * cells.
 */
package org.fenmevex.moml;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.ui.MOMLUICalendar;
import org.fenmevex.moml.framework.ui.calendar.MOMLCalendarItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.fenmevex.moml.MomlLoaderTest.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

	private static final int HOLIDAY = 0xffe66060;
	private static final int SATURDAY = 0xff4481c5;

	private MOMLView view;
	private MOMLUICalendar cal;

	private void load() throws Exception {
		view = newView();
		view.loadUrl(url("calendar/page.xml"));
		cal = (MOMLUICalendar) waitFor(view, "root.cal");
		settle();
	}

	private GridView grid() throws Exception {
		return (GridView) MOMLHelper.findViewByClass(cal, GridView.class);
	}

	private MOMLCalendarItem cell(int position) throws Exception {
		// The adapter's item at a position is the cell view itself, so the cast reads the shown
		// texts and state directly.
		return (MOMLCalendarItem) grid().getAdapter().getItem(position);
	}

	/** Line 0 of a cell shows the day number, line 1 the sub text; child 2 is the data mark. */
	private static TextView text(MOMLCalendarItem item, int line) {
		return (TextView) item.getChildAt(line);
	}

	private String title() {
		// The first LinearLayout inside the control is the bar: the clicks below show child 0
		// steps back a month, child 1 is the title and child 2 steps forward.
		LinearLayout bar = (LinearLayout) MOMLHelper.findViewByClass(cal, LinearLayout.class);
		return ((TextView) bar.getChildAt(1)).getText().toString();
	}

	private void click(int button) throws Exception {
		LinearLayout bar = (LinearLayout) MOMLHelper.findViewByClass(cal, LinearLayout.class);
		((Button) bar.getChildAt(button)).performClick();
		settle();
	}

	/** The day numbers of the grid, in order. */
	private String days() throws Exception {
		StringBuilder sb = new StringBuilder();
		GridView g = grid();
		for (int i = 0; i < g.getAdapter().getCount(); i++) {
			// No space goes before the first number, so 35 cells give 35 numbers joined by single
			// spaces.
			sb.append(i == 0 ? "" : " ").append(text(cell(i), 0).getText());
		}
		return sb.toString();
	}

	@Test
	public void monthGridShowsNeighbourDaysAndMarksHolidays() throws Exception {
		load();
		assertEquals("2024.10", title());
		// October 2024 starts on a Tuesday: 29 and 30 September before it, 1 and 2 November after
		assertEquals("29 30 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19 20 21 22 23 24 25 26 27 28 29 30 31 1 2", days());
		// 2 leading, 31 own and 2 trailing cells fill exactly 5 weeks of 7.
		assertEquals(35, grid().getChildCount());
		// Tags tell a cell's month apart: 0 for the month before, 1 for the shown month, 2 for the
		// month after.
		assertEquals(0, cell(1).getTag());
		assertEquals(1, cell(2).getTag());
		assertEquals(2, cell(33).getTag());
		// Days of a neighbour month are drawn grey.
		assertEquals(Color.GRAY, text(cell(0), 0).getCurrentTextColor());
		assertEquals("5", view.getRoot().runScript("root.cal.lineCount()"));

		// 3 October (solar), lunar 9/1, so its lunar date follows the name; the weekend colours
		assertEquals("개천절9.1", text(cell(4), 1).getText().toString());
		// Position 4 is the 3rd; positions 6 and 7 are the weekend (5th and 6th), and Monday the
		// 7th at position 8 keeps the cell's default day colour.
		assertEquals(HOLIDAY, text(cell(4), 0).getCurrentTextColor());
		assertEquals(SATURDAY, text(cell(6), 0).getCurrentTextColor());
		assertEquals(HOLIDAY, text(cell(7), 0).getCurrentTextColor());
		assertEquals(0xff3f3f48, text(cell(8), 0).getCurrentTextColor());
	}

	@Test
	public void buttonsScriptAndSwipeStepThroughMonths() throws Exception {
		load();
		click(0);
		assertEquals("2024.09", title());
		assertEquals("9", view.getRoot().runScript("root.cal.month"));
		// 1 September 2024 is a Sunday: no leading cells; Chuseok is lunar 8/14 to 8/16
		assertEquals("1", text(cell(0), 0).getText().toString());
		// With no leading cells, positions 15 to 17 are the 16th to 18th, the holiday's three
		// days; the 19th after them is plain.
		assertEquals(HOLIDAY, text(cell(15), 0).getCurrentTextColor());
		assertEquals("추석8.15", text(cell(16), 1).getText().toString());
		assertEquals(HOLIDAY, text(cell(17), 0).getCurrentTextColor());
		assertEquals(0xff3f3f48, text(cell(18), 0).getCurrentTextColor());

		click(2);
		click(2);
		assertEquals("2024.11", title());
		// November starts on a Friday, so five October days lead, and ends on a Saturday, so no
		// cell trails.
		assertTrue(days().startsWith("27 28 29 30 31 1 2"));
		assertTrue(days().endsWith("29 30"));

		view.getRoot().runScript("root.cal.moveDate(2024, 12, 25)");
		view.getRoot().runScript("root.cal.nextMonth()");
		settle();
		assertEquals("2025.01", title());
		assertEquals("2025", view.getRoot().runScript("root.cal.year"));
		// January 2025 starts on a Wednesday, so position 3 is its 1st, which carries the
		// holiday's name as sub text.
		assertEquals("신정", text(cell(3), 1).getText().toString());

		// a swipe to the left shows the month after and tells the page
		long t = SystemClock.uptimeMillis();
		// A press at x 400 lifted at x 100 within 100 ms, 300 pixels leftward with only 10 pixels
		// of drift down, counts as a left swipe.
		cal.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		cal.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 310, 0));
		settle();
		assertEquals("2025.02", title());
		assertEquals("left", MOMLHelper.runFunction(view.getRoot(), "function.root.flicked"));
	}

	@Test
	public void tappedDayReachesTheScriptAndNeighbourCellsTurnTheMonth() throws Exception {
		load();
		GridView g = grid();
		// Position 12 is the 11th: two leading cells, then day p - 1.
		g.performItemClick(g.getChildAt(12), 12, 12);
		assertEquals("2024-10-11", MOMLHelper.runFunction(view.getRoot(), "function.root.picked"));
		settle();
		assertEquals(0xffcfe3f7, ((ColorDrawable) cell(12).getBackground()).getColor());
		assertNotEquals(0xffcfe3f7, ((ColorDrawable) cell(10).getBackground()).getColor());
		// the grid's own selection of its cells, which it sets as it lays them out, leaves the day
		cell(12).setSelected(false);
		cell(10).setSelected(true);
		// refresh paints from the cell's own selected day, so the view's selected flag set just
		// above changes no background.
		cell(12).refresh();
		cell(10).refresh();
		assertEquals(0xffcfe3f7, ((ColorDrawable) cell(12).getBackground()).getColor());
		assertNotEquals(0xffcfe3f7, ((ColorDrawable) cell(10).getBackground()).getColor());

		// Position 0 is a September cell, so tapping it turns the calendar back a month.
		g.performItemClick(g.getChildAt(0), 0, 0);
		settle();
		assertEquals("2024.09", title());
	}

	@Test
	public void trailingCellOfALongMonthTurnsToADayTheNextMonthHas() throws Exception {
		load();
		GridView g = grid();
		// Position 33 is the first trailing cell, 1 November.
		g.performItemClick(g.getChildAt(33), 33, 33);
		settle();
		assertEquals("2024.11", title());
		// The day read back is 30, the last day November has, not the tapped cell's 1.
		assertEquals("30", view.getRoot().runScript("root.cal.day"));
	}

	@Test
	public void daysOfTheDataSourceAreMarked() throws Exception {
		load();
		MOMLHelper.runFunction(view.getRoot(), "function.root.feed",
				"<d><r date='20241005'/><r date='20241020'/><r date='20241105'/></d>");
		settle();
		// the mark under the day: 5 and 20 October, not 5 November
		assertEquals(View.VISIBLE, cell(6).getChildAt(2).getVisibility());
		assertEquals(View.VISIBLE, cell(21).getChildAt(2).getVisibility());
		assertEquals(View.INVISIBLE, cell(7).getChildAt(2).getVisibility());
		click(2);
		// On November's page five leading cells put the 5th at position 9; the 6th at position 10
		// has no row.
		assertEquals(View.VISIBLE, cell(9).getChildAt(2).getVisibility());
		assertEquals(View.INVISIBLE, cell(10).getChildAt(2).getVisibility());
	}

	@Test
	public void sixWeekMonthGrowsTheAutoHeightByARow() throws Exception {
		load();
		int height = cal.getHeight();
		// 240 design units on 480 pixels: rows of 60 * 1.5 with gaps of 1.5
		assertEquals(40 * 1.5 + 30 * 1.5 + 1.5 + 5 * 90 + 4 * 1.5, height, 1);
		// June 2024 starts on a Saturday: 6 leading cells and 30 days need 36 cells, hence a sixth
		// row.
		view.getRoot().runScript("root.cal.moveDate(2024, 6, 1)");
		settle();
		assertEquals("6", view.getRoot().runScript("root.cal.lineCount()"));
		// The extra row adds its 90 pixels plus one more 1.5 pixel gap.
		assertEquals(height + 91.5, cal.getHeight(), 1);
		GridView g = grid();
		assertEquals(42, g.getChildCount());
		// The last cell must end inside the grown grid rather than be cut off.
		assertTrue(g.getChildAt(41).getBottom() <= g.getHeight());
		// Positions 36 to 41 are 1 to 6 July.
		assertEquals("6", text(cell(41), 0).getText().toString());
	}
}
