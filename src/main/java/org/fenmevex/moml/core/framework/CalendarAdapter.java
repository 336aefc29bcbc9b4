/*
 * Adapts a month of prebuilt calendar cells to an Android grid. setData copies the CalendarInfo's
 * calendar and gets the month's layout numbers from ActionHistoryManager: first-day offset, day
 * count and trailing cells. getView maps each grid position to a day number and flags today, the
 * marked days in md and the selected day on the cell before refreshing it. onItemClick reads the
 * clicked cell's Integer tag to step one month back, step one month forward or select a day. It
 * writes year, month, day and calendar into the shared CalendarInfo, then calls the matching
 * method on the listener. setData must run before views are built, and setListener before clicks
 * arrive.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Calendar;

import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.ui.calendar.MOMLCalendarItem;

public final class CalendarAdapter extends WindowListAdapter {
	/**
	 * Cells indexed by grid position; getCount does not use items.size(), so this list must hold
	 * at least totalOffset + trailingCells cells.
	 */
	private ArrayList items = null;
	private int daysInMonth;		//month의 day수
	private int month;
	private int year;
	private int startOffset;		//month 첫 날의 위치
	private int totalOffset;		//startOffset + daysInMonth
	/**
	 * Cells after the month's last day, counted by getCount.
	 */
	private int trailingCells;
	/**
	 * The adapter's own clone of the CalendarInfo's calendar; month steps move it and then hand
	 * this same object to mCalInfo.calendar.
	 */
	private Calendar calendar;
	private CalendarListenerHolder lh = null;
	private CalendarInfo mCalInfo = null;

	/**
	 * Day-of-month numbers to mark, compared as Integer values in isSelectedDay.
	 */
	private ArrayList md = null;
	
	public CalendarAdapter(MOMLContext context) {
		context.getMomlView().getContext();
	}

	public final void setData(CalendarInfo calInfo, ArrayList md, ArrayList items) {
		this.mCalInfo = calInfo;
		this.md = md;
		this.items = items;
		updateFromCalendar(calInfo);
	}
	
	public final void setListener(CalendarListenerHolder lh) {
		this.lh = lh;
	}
	
	private void updateFromCalendar(CalendarInfo calInfo) {
		// Cloning keeps the normalize call below from changing the caller's calendar.
		this.calendar = (Calendar)calInfo.calendar.clone();
		this.daysInMonth = ActionHistoryManager.daysInMonth(this.calendar);
		this.year = ActionHistoryManager.year(this.calendar);
		this.month = ActionHistoryManager.month(this.calendar); 
		this.startOffset = ActionHistoryManager.startOffset(this.calendar); 
		this.totalOffset = this.startOffset + this.daysInMonth; 
		this.trailingCells = ActionHistoryManager.trailingCells(this.calendar, this.daysInMonth);
		// Runs after the layout numbers are read, so they come from the calendar as it was passed
		// in.
		ActionHistoryManager.normalize(this.calendar);

	}

	/**
	 * Gives the grid position of today's date, or -1 when this adapter shows another month; with
	 * startOffset 3 and today the 10th, it returns 3 + 10 - 1 = 12.
	 */
	private int getTodayPosition(){
		Calendar now = Calendar.getInstance();
		int year  = now.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so one is added before comparing with this.month.
		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DATE);
		
		if (year == this.year && month == this.month) 
			return this.startOffset + day - 1;
		else 
			return -1;
	}

	/**
	 * Linear scan of md; false when md is null or empty.
	 */
	private boolean isSelectedDay(int day) {
		if (this.md == null || this.md.size() <= 0) {
			return false;
		}
		
		for ( int i = 0;i<this.md.size();i++){
			Integer mdData = (Integer)this.md.get(i);
			if(mdData == day)
				return true;
		}
		return false;
	}
	/**
	 * Inverse of the today mapping: with startOffset 3, position 3 gives day 1 and position 0
	 * gives -2. Cells before the month give 0 or less, and cells after it give more than
	 * daysInMonth.
	 */
	private int positionToDay(int startOffset) {
		return  startOffset - this.startOffset + 1;
	}
	
	public final int getCount() {
		return this.totalOffset + this.trailingCells;
	}
	
	public final Object getItem(int position) {
		return this.items.get(position);
	}

	public final long getItemId(int position) {
		return position;
	}
	
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Returns the prebuilt cell for this position and ignores convertView.
		MOMLCalendarItem itemObject = (MOMLCalendarItem)items.get(position); 
		
		int day = positionToDay(position);
		boolean isToday = (getTodayPosition() == position);
		boolean isSelectedDay = this.isSelectedDay(day);
		itemObject.setToday(isToday);
		itemObject.setMarked(isSelectedDay);
		// The selected day is the day stored in the shared CalendarInfo.
		itemObject.setSelectedDay(this.mCalInfo.day == day );
		
		itemObject.refresh();
		
		return itemObject; 		
	}
	
	/**
	 * Tag 0 steps back a month, 1 selects the day and 2 steps forward. A null tag does nothing.
	 */
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		Integer row = (Integer)view.getTag();
		if (row != null) {
			int day = positionToDay(position);
			switch (row) {
				case 0: // 이전 달
					this.calendar.add(Calendar.MONTH, -1);
					this.mCalInfo.year = this.calendar.get(Calendar.YEAR);
					this.mCalInfo.month = this.calendar.get(Calendar.MONTH) + 1;
					// From here on, the CalendarInfo and this adapter share one Calendar object.
					this.mCalInfo.calendar = this.calendar;
					// Clamps are applied to the local day after the calendar has moved, and the
					// clamped day is stored before listeners are told.
					if (day <= 0)
						day = 1;
					this.mCalInfo.day = day;
					this.lh.getListener().onClickedPreDateForCalendar(this.mCalInfo);
				break;
				
				case 1: // 선택일 지정
					this.mCalInfo.day = day;
					this.lh.getListener().onChangedDateForCalendar(this.mCalInfo);
					// Redraws the cells so getView moves the selected-day flag to the new day.
					this.notifyDataSetChanged();
				break;
	
				case 2: // 다음 달
					this.calendar.add(Calendar.MONTH, +1);
					this.mCalInfo.year = this.calendar.get(Calendar.YEAR);
					this.mCalInfo.month = this.calendar.get(Calendar.MONTH) + 1;
					this.mCalInfo.calendar = this.calendar;
					// For a trailing cell, the day is clamped to this month's count and to the new
					// month's length. With daysInMonth 31, a 30-day next month and a computed day
					// of 33, the result is min(31, 30) = 30. daysInMonth itself is not recomputed
					// here.
					if (day > this.daysInMonth)
						day = Math.min(this.daysInMonth, this.calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
					this.mCalInfo.day = day;
					this.lh.getListener().onClickedNextDateForCalendar(this.mCalInfo);
				break;
			}
			// Repeats the assignment for tags 0 to 2; for any other non-null tag, this is the
			// click's only effect.
			this.mCalInfo.day = day;
		}
	}
}
