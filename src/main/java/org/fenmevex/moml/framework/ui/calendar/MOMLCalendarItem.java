package org.fenmevex.moml.framework.ui.calendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

import org.fenmevex.moml.core.framework.CalendarLayout;

/**
 * One day cell of a calendar grid: the day number, a line of sub text (a holiday's name, a lunar
 * date) and a small mark for a day that has data.
 *
 * The setters only keep their values: updateText shows the texts and the day's colour,
 * updateState the background of the cell's state, and refresh does both. A selected cell has a
 * light blue background, today (when not selected) the header colour with the day in the today
 * colour, any other cell its own background.
 */
public class MOMLCalendarItem extends LinearLayout {
	private static final int SELECTED_COLOR = 0xffcfe3f7;
	private static final int MARK_COLOR = 0xff4481c5;

	private final CalendarLayout calendarLayout;
	private final TextView dayView;
	private final TextView subView;
	private final View markView;

	private String dayText = "";
	private String subText = "";
	private int dayTextColor = 0xff3f3f48;
	private Drawable itemBackground;
	private boolean today = false;
	private boolean selectedDay = false;
	private boolean hasData = false;

	public MOMLCalendarItem(Context context, CalendarLayout calendarLayout) {
		super(context);
		this.calendarLayout = calendarLayout;
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		float ratio = calendarLayout.getWidthRatio();
		this.dayView = new TextView(context);
		this.dayView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * ratio);
		this.dayView.setGravity(Gravity.CENTER);
		this.dayView.setIncludeFontPadding(false);
		this.subView = new TextView(context);
		this.subView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 8 * ratio);
		this.subView.setGravity(Gravity.CENTER);
		this.subView.setSingleLine(true);
		this.subView.setIncludeFontPadding(false);
		this.markView = new View(context);
		this.markView.setBackgroundDrawable(new ColorDrawable(MARK_COLOR));
		this.markView.setVisibility(View.INVISIBLE);

		int mark = Math.max(2, (int) (4 * ratio));
		LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(mark, mark);
		markParams.topMargin = mark / 2;
		addView(this.dayView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(this.subView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(this.markView, markParams);

		setPadding(0, (int) (4 * ratio), 0, 0);
		setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) calendarLayout.getRowHeight()));
	}

	/**
	 * The image of an asset path, or null when there is none.
	 */
	public static Bitmap loadBitmap(Context context, String path) {
		InputStream in = null;
		try {
			in = context.getAssets().open(path);
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public void setDayText(String dayText) {
		this.dayText = dayText;
	}

	public void setDayTextColor(int color) {
		this.dayTextColor = color;
	}

	/**
	 * The sub text, "" when none is set.
	 */
	public String getSubText() {
		return this.subText;
	}

	public void setSubText(String subText) {
		this.subText = subText == null ? "" : subText;
	}

	public void setItemBackground(Drawable background) {
		this.itemBackground = background;
	}

	public void setBackgroundImage(BitmapDrawable background) {
		setItemBackground(background);
	}

	public void setToday(boolean today) {
		this.today = today;
	}

	/**
	 * Marks the cell as the selected day. This is kept apart from the view's own selected state,
	 * which the grid sets from its list selection while it lays out its cells.
	 */
	public void setSelectedDay(boolean selected) {
		this.selectedDay = selected;
	}

	/**
	 * Whether the day has data: the mark under the day.
	 */
	public void setHasData(boolean hasData) {
		this.hasData = hasData;
	}

	/**
	 * Same as setHasData: the grid marks the days its data list holds.
	 */
	public void setMarked(boolean marked) {
		setHasData(marked);
	}

	public void updateText() {
		this.dayView.setText(this.dayText);
		this.dayView.setTextColor(this.dayTextColor);
		this.subView.setText(this.subText);
		this.subView.setTextColor(this.dayTextColor);
	}

	public void updateState() {
		if (this.selectedDay) {
			setBackgroundDrawable(new ColorDrawable(SELECTED_COLOR));
		} else if (this.today) {
			setBackgroundDrawable(new ColorDrawable(this.calendarLayout.getHeaderColor()));
			this.dayView.setTextColor(this.calendarLayout.getTodayColor());
		} else {
			setBackgroundDrawable(this.itemBackground);
		}
		this.markView.setVisibility(this.hasData ? View.VISIBLE : View.INVISIBLE);
	}

	public void refresh() {
		updateText();
		updateState();
	}
}
