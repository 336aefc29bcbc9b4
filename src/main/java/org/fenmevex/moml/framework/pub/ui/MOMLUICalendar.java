/*
 * Shows a month grid with an optional previous/next control bar, taking the starting month and the
 * selected day from the year, month and day attributes. Month changes made by moveToDate,
 * moveToNextMonth, moveToPreMonth, the click callbacks and swipes all mutate the shared Calendar
 * and then run three steps in order. updateCalendarInfo computes cell indices and the line count,
 * updateCalendarLayout sizes the cells from that line count, and refreshCalendarView rebuilds the
 * title and grid items. Each step reads the previous step's results. Rows of an optional data
 * source become MOMLCalendarData entries, and days of the shown month that have a row get a data
 * marker.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.fenmevex.moml.core.framework.ActionHistoryManager;
import org.fenmevex.moml.core.framework.CalendarAdapter;
import org.fenmevex.moml.core.framework.CalendarConstants;
import org.fenmevex.moml.core.framework.CalendarDataSource;
import org.fenmevex.moml.core.framework.CalendarInfo;
import org.fenmevex.moml.core.framework.CalendarLayout;
import org.fenmevex.moml.core.framework.CalendarListener;
import org.fenmevex.moml.core.framework.CalendarListenerHolder;
import org.fenmevex.moml.core.framework.CalendarViewFactory;
import org.fenmevex.moml.core.framework.CalendarViewHolder;
import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.Holiday;
import org.fenmevex.moml.core.framework.LayoutValueResolver;
import org.fenmevex.moml.core.framework.NextDateClickListener;
import org.fenmevex.moml.core.framework.PreDateClickListener;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.datasource.DataSourceManager;
import org.fenmevex.moml.framework.pub.datasource.XpathManager;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.ui.calendar.MOMLCalendarItem;
import org.fenmevex.moml.framework.ui.calendar.MOMLCalendarTitleItem;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * Implements CalendarListener so that date and navigation events from the grid adapter come back
 * through the callbacks near the end of the class.
 */
public class MOMLUICalendar extends BaseControl implements CalendarListener{
	
	public static ObjectApiInfo objApiInfo;
	
	private LinearLayout controlBarLayout;
	private MOMLCalendarTitleItem titleItem;
	private FrameLayout calendarContainer;
	private CalendarInfo calendarInfo;			// 달력 이벤트를 통해 전달받은 정보를 담는 역할
	/**
	 * Wraps this control as the listener and is handed to the grid adapter in refreshCalendarView.
	 */
	private CalendarListenerHolder eventListener = null;
	/**
	 * Made the same object as calendarInfo.calendar in the constructor, in moveToDate and in the
	 * click callbacks, so moving one moves the other; the constructor and moveToDate put it on the
	 * 1st of the month.
	 */
	private Calendar currentCalendar = null;			// 현재 표시 중인 달의 캘린더 값
	private CalendarLayout calendarLayout;
	private CalendarAdapter gridAdapter;
	private GridView gridView;
	/**
	 * Holds boxed day numbers for the shown month only and is rebuilt on each refresh; it is null
	 * when no rows are loaded.
	 */
	private ArrayList daysWithData = null;			// 데이터가 있는 날짜 리스트
	/**
	 * Every row loaded from the data source, for all months; setDataSource clears it before
	 * reloading.
	 */
	private ArrayList dataList = new ArrayList();
	private Button preButton;
	private Button nextButton;
	private TextView titleView;
	private CalendarViewFactory calendarViewfactory;
	private MOMLCalendarData currentData;
	
	/**
	 * Static, so one tracking flag is shared by every calendar instance.
	 */
	private static boolean touchTracking = false;									// 터치 추적 중 여부
	private float touchDownX = 0, touchDownY = 0;									// 터치했을 때의 X, Y
	private float touchUpX = 0, touchUpY = 0;										// 터치를 해제했을 때의 X, Y
	private float touchMoveY = 0;									// 터치 이동 중의 Y
	
	/**
	 * Last grid height used for an auto-height layout; updateCalendarLayout invalidates the layout
	 * only when the new height differs from it.
	 */
	private float lastAutoHeight = 0;
	
	public MOMLUICalendar(MOMLContext context, MOMLUIFrameLayout parent, DocumentNode elem) {
		super(context, parent, elem);
		// Starts at the current moment; initDateFromElement then moves it to the 1st of the chosen
		// month.
		this.currentCalendar = Calendar.getInstance();
		this.calendarInfo = new CalendarInfo();								// 현재 날짜 정보를 저장하는 역할
		this.calendarLayout = new CalendarLayout();
		
		getMomlContext();
		
		eventListener = new CalendarListenerHolder();
		eventListener.setListener(this);
		
		
		// Without an element, no views are built and no date is read from attributes.
		if(elem == null) {
			return;
		}
		
		initDateFromElement(elem, this.currentCalendar);
		// calendarInfo.calendar now refers to the same Calendar, which the month moves mutate in
		// place.
		this.calendarInfo.calendar = this.currentCalendar;
		initCalendarView();
	}
	
	public static ObjectApiInfo getObjectApiInfo() {
		if(objApiInfo == null) {
			// Built once and cached; script-facing names are mapped to members of this class, for
			// example lineCount to getCalendarLineCount and moveDate to moveToDate.
			objApiInfo = ObjectApiInfo.createObjectApiInfo("CALENDAR", "1.0.5", "1.0.5", "", MOMLUICalendar.class.getSuperclass());
			
			objApiInfo.registerMethod("prevMonth", "moveToPreMonth", 0, "1.0.5", "1.0.5", "");
			objApiInfo.registerMethod("nextMonth", "moveToNextMonth", 0, "1.0.5", "1.0.5", "");
			objApiInfo.registerProperty("year","CalendarYear", "1.0.5", "1.0.5", "");
			objApiInfo.registerProperty("month","CalendarMonth", "1.0.5", "1.0.5", "");
			objApiInfo.registerProperty("day","CalendarDay","1.0.5", "1.0.5", "");	
			objApiInfo.registerProperty("hasControlBar","visibleControlBar","1.0.5", "1.0.5", "");
			objApiInfo.registerProperty("listYear", null, "1.0.5", "1.0.5", "");
			objApiInfo.registerProperty("listMonth", null, "1.0.5", "1.0.5", "");
			objApiInfo.registerProperty("listDay", null, "1.0.5", "1.0.5", "");
			objApiInfo.registerProperty("listDate", null, "1.0.5", "1.0.5", "");
			objApiInfo.registerProperty("listContent", null, "1.0.5", "1.0.5", "");
			objApiInfo.registerProperty("dateFormat", null, "1.0.5", "1.0.5", "");
			objApiInfo.registerMethod("moveDate", "moveToDate", 3, "1.0.5", "1.0.5", "");
			objApiInfo.registerMethod("lineCount", "getCalendarLineCount", 0, "1.0.5", "1.0.5", "");
		}
		
		return objApiInfo;
	}
	
	/**
	 * Any value other than true or false (ignoring case), including a missing value, is reported
	 * as "false"; a valid value is returned with its original case.
	 */
	public String getVisibleControlBar(){
		String isVisible = getAttrValue("hasControlBar");
		if (isVisible == null) {
			isVisible = "false";
		}
		else if (!isVisible.equalsIgnoreCase("true") && !isVisible.equalsIgnoreCase("false")) {
			isVisible = "false";
		}
		return isVisible;
	}
	
	/**
	 * With titleWeekCount 30 and startPosition 3, cells 0, 1 and 2 get 28, 29 and 30, so the count
	 * reaches titleWeekCount at the cell just before the month starts.
	 */
	private int getCellPosition(int cellPosition, int startPosition) {		// 이전 달의 날짜 번호를 구함
		CalendarInfo momlCalendarInfo = this.calendarInfo;
		int titleWeekCount = momlCalendarInfo.titleWeekCount;
		return (titleWeekCount + (cellPosition - startPosition)) + 1;
	}

	/**
	 * Month is 1-based. If the shown month is the current one, today is the 10th and startPosition
	 * is 3, the index is 12; otherwise the result is -1, which matches no cell.
	 */
	public int getTodayPosition(int year, int month, int startPosition) {		// 오늘 날짜의 셀 위치를 구함
		Calendar cal = Calendar.getInstance();
		int index = -1;
		int calendarYear = cal.get(Calendar.YEAR);
		int calendarMonth = cal.get(Calendar.MONTH)+1;
		if ((calendarYear == year) && (calendarMonth == month)) {
			index = (cal.get(Calendar.DATE) + startPosition) - 1;
		}
		return index;
	}
	
	/**
	 * Called with startPosition as the second argument: with startPosition 3, cell 3 is day 1 and
	 * cell 9 is day 7.
	 */
	private static int calcDayNumber(int cellPosition, int titleWeekCount) {		// 현재 달의 날짜 번호를 구함
		int dayNumber = (cellPosition - titleWeekCount) + 1;
		return dayNumber;
	}
	
	/**
	 * Called with the month's day count as titleWeekCount: with startIndex 3 and 30 days, cell 33
	 * shows 1 and cell 34 shows 2.
	 */
	private static int calcNextMonthDay(int cellPosition, int titleWeekCount, int startIndex) {		// 다음 달의 날짜 번호를 구함
		return (cellPosition - (startIndex + titleWeekCount)) + 1;
	}

	/**
	 * There are three cases. If year, month or day is missing, the calendar goes to the 1st of its
	 * current month and calendarInfo gets that year and month. If all three are empty strings,
	 * only the day of month is reset to 1. Otherwise the attributes are parsed, and the requested
	 * day is kept only in calendarInfo.day as the selected day while the calendar sits on the 1st.
	 */
	private void initDateFromElement(DocumentNode elem, Calendar date) {
		
		// 1st priority : assign specific data from year,month,day attribute
		
		String yearStr = elem.getAttrValue("year");
		String monthStr = elem.getAttrValue("month");
		String dayStr = elem.getAttrValue("day");
		
		
		if(yearStr == null || monthStr == null || dayStr == null) {
			
			
			// 2nd priority : default will set current month
			date.set(Calendar.DAY_OF_MONTH, 1);	// default setting
			
			CalendarInfo momlCalendarInfo = this.calendarInfo;
			momlCalendarInfo.year = date.get(Calendar.YEAR);
			momlCalendarInfo.month = date.get(Calendar.MONTH) + 1;
			
		} 
		else {
			
			if(yearStr.equals("") && monthStr.equals("") && dayStr.equals("")) {
				date.set(Calendar.DAY_OF_MONTH, 1);	// default setting
			}
			else {
				int year = MOMLMisc.toInt(yearStr);
				// The attribute month is 1-based and Calendar's is 0-based: an attribute of 5
				// becomes Calendar month 4, and calendarInfo.month stores 5 again below.
				int month = MOMLMisc.toInt(monthStr) - 1;
				int day = MOMLMisc.toInt(dayStr);
				
				date.set(Calendar.YEAR, year);
				date.set(Calendar.MONTH, month);
				date.set(Calendar.DAY_OF_MONTH, 1);
				
				CalendarInfo momlCalendarInfo = this.calendarInfo;
				momlCalendarInfo.year = year;
				momlCalendarInfo.month = month + 1;
				momlCalendarInfo.day = day;
			}
		}
		
		// When called from the constructor, date is the same object as currentCalendar, which is
		// what updateCalendarInfo reads.
		updateCalendarInfo();
	}

	/**
	 * The factory is created once and reused. Each call runs build, takes the views from
	 * createHolder and adds the control bar, title row and grid container to this control in that
	 * order.
	 */
	public void initCalendarView() {
		if(this.calendarViewfactory == null) {
			this.calendarViewfactory = new CalendarViewFactory(this.getWindowContext());
		}
		
		// 1. 달력의 기본적인 셋팅 작업
		this.calendarViewfactory.build();
		
		// 2. 컴포넌트 변수에 값 할당
		CalendarViewHolder holder = this.calendarViewfactory.createHolder();
		controlBarLayout = holder.getControlBarLayout();
		titleItem = holder.getTitleItem();
		gridView = holder.getGridView();
		calendarContainer = holder.getCalendarContainer();
		preButton = holder.getPrevButton();
		nextButton = holder.getNextButton();
		titleView = holder.getTitleView();

		// 3. 리스너를 부착한다.
		preButton.setOnClickListener(new PreDateClickListener(this));
		nextButton.setOnClickListener(new NextDateClickListener(this));
		
		addView(controlBarLayout);
		addView(titleItem);
		addView(calendarContainer);
	}
	
	/**
	 * Layout sizes are computed before they are applied to the views and before the grid is
	 * refreshed; super.initialUpdate runs last.
	 */
	@Override
	public void initialUpdate() {
		updateCalendarLayout();
		updateCalendarView(uiElement);
		setCalendarDay(this.calendarInfo.day);
		refreshCalendarView();
		super.initialUpdate();
	}
	
	public void updateCalendarView(DocumentNode elem) {
		// elem is only checked for null; the sizes come from calendarLayout as last computed by
		// updateCalendarLayout.
		if(elem == null) return;
		if(this.calendarViewfactory == null) return;
		
		this.calendarViewfactory.applyLayout(this.calendarLayout);
		this.calendarViewfactory.refresh();
	}
	
	/**
	 * Month is 1-based. The calendar moves to the 1st of that month and date is stored only as the
	 * selected day, so moveToDate(y, 2, 14) shows month 2 with day 14 selected.
	 */
	public void moveToDate(int year, int month, int date){
		Calendar currentCalendar = this.calendarInfo.calendar;
		// Calendar is lenient by default, so month 13 rolls into month 1 of the next year, while
		// calendarInfo.month still stores 13 as given.
		currentCalendar.set(year, month-1, 1);
		this.currentCalendar = currentCalendar;
		CalendarInfo momlCalendarInfo = this.calendarInfo;
		momlCalendarInfo.calendar = currentCalendar;
		momlCalendarInfo.year = year;
		momlCalendarInfo.month = month;
		momlCalendarInfo.day = date;
		

		// calendarInfo 업데이트
		updateCalendarInfo();

		// calendar layout 정보 업데이트
		updateCalendarLayout();		

		// 모든 정보를 가지고 달력을 갱신한다.
		refreshCalendarView();
	}
	
	/**
	 * The add rolls the year, so month 12 becomes month 1 of the next year. The grid follows
	 * because calendarInfo.calendar is the same object as currentCalendar, which
	 * updateCalendarInfo reads. Year and month are copied afterwards, and the selected day is
	 * kept.
	 */
	public void moveToNextMonth(){
		Calendar currentCalendar = this.calendarInfo.calendar;
		currentCalendar.add(Calendar.MONTH, 1);

		updateCalendarInfo();

		CalendarInfo momlCalendarInfo = this.calendarInfo;
		momlCalendarInfo.year = currentCalendar.get(Calendar.YEAR);
		momlCalendarInfo.month = currentCalendar.get(Calendar.MONTH)+1;
		
		// calendar layout 정보 업데이트
		updateCalendarLayout();

		// 모든 정보를 가지고 달력을 갱신한다.
		refreshCalendarView();
		
	}
	
	/**
	 * Mirror of moveToNextMonth one month back; month 1 becomes month 12 of the previous year.
	 */
	public void moveToPreMonth(){
		Calendar currentCalendar = this.calendarInfo.calendar;
		currentCalendar.add(Calendar.MONTH, -1);

		updateCalendarInfo();
		
		CalendarInfo momlCalendarInfo = this.calendarInfo;
		momlCalendarInfo.year = currentCalendar.get(Calendar.YEAR);
		momlCalendarInfo.month = currentCalendar.get(Calendar.MONTH)+1;
		
		// calendar layout 정보 업데이트
		updateCalendarLayout();
		
		refreshCalendarView();
	}
	
	/**
	 * Only redraws; the shown month does not change.
	 */
	public void moveToToday(){
		refreshCalendarView();
	}
	
	public void reflashCalendar(){
		refreshCalendarView();
	}
	
	/**
	 * Gives the year, the 1-based month and the selected day as unpadded numbers separated by
	 * single spaces.
	 */
	public String getDateOfCalendar() {
		CalendarInfo mci = this.calendarInfo;
		String strDay = mci.year+" "+mci.month+" "+mci.day;
		return strDay;
	}
	
	/**
	 * Only the stored fields change; the Calendar and the grid are not moved or redrawn, and the
	 * title still follows the Calendar.
	 */
	public void setDateOfCalendar(int cYear, int cMonth, int cDate){		// 현재 달력의 날자를 설정
		CalendarInfo momlCalendarInfo = this.calendarInfo;
		momlCalendarInfo.year = cYear;
		momlCalendarInfo.month = cMonth;
		momlCalendarInfo.day = cDate;
		
	}
	
	public int getCalendarYear() {				// 현재 달력의 year를 리턴
		CalendarInfo mci = this.calendarInfo;
		int year = mci.year;
		return year;
	}
	
	/**
	 * Like setDateOfCalendar, the year, month and day setters below change only calendarInfo and
	 * trigger no redraw.
	 */
	public void setCalendarYear(int cYear){				// 현재 달력의 year를 세팅
		CalendarInfo mci = this.calendarInfo;
		mci.year = cYear;
	}

	public int getCalendarMonth() {				// 현재 달력의 Month를 리턴
		int month = 0;
		CalendarInfo mci = this.calendarInfo;
		month = mci.month;
		return month;
	}
	
	public void setCalendarMonth(int cMonth){			// 현재 달력의 Month를 세팅
		CalendarInfo mci = this.calendarInfo;
		mci.month = cMonth;
	}

	public int getCalendarDay() {				// 현재 달력의 day를 리턴
		int day = 0;
		CalendarInfo mci = this.calendarInfo;
		day = mci.day;
		return day;
	}
	
	public void setCalendarDay(int cDay){				// 현재 달력의 day를 세팅
		CalendarInfo mci = this.calendarInfo;
		mci.day = cDay;
	}
	
	/**
	 * Computed in updateCalendarInfo as the total cell count divided by 7.
	 */
	public int getCalendarLineCount(){				// 달력의 줄수를 리턴 (7칸이 한줄)
		int lineCount = 0;
		CalendarInfo mci = this.calendarInfo;
		lineCount = mci.lineCount;
		return lineCount;
	}
	
	/**
	 * Linear scan of the boxed day numbers built by collectDaysWithData; a null or empty list
	 * means no marker.
	 */
	private boolean hasDataOnDay(int checkDay) {
		if(daysWithData == null) {
			return false;
		}
		
		if(daysWithData.size() <= 0) {
			return false;
		}
		
		for(int i = 0; i < daysWithData.size(); i++) {
			if(((Integer) daysWithData.get(i)).intValue() == checkDay) {
				return true;
			}
		}
		
		return false;
	}
	
	
	
	/**
	 * Builds one item per cell up to endIndex, in three zones. Cells below startIndex show
	 * previous-month numbers in gray (tag 0), cells from startIndex up to monthEndIndex are days
	 * of the shown month (tag 1), and the rest show next-month numbers in gray (tag 2). With
	 * startIndex 3 and 30 days, the day cells are 3 to 32. Every cell tries the default.png bitmap
	 * and falls back to the layout's item background when it cannot be loaded.
	 */
	public ArrayList createCalendarItem() {
		ArrayList list = new ArrayList();
		Holiday holiday = null;
		CalendarDataSource cds = new CalendarDataSource();
		// startPosition is the cell of the month's first day. Cells below it are drawn as
		// previous-month cells.
		int startPosition = this.calendarInfo.startIndex;
		int endPosition = this.calendarInfo.monthEndIndex;
		int year = this.calendarInfo.year;
		int month = this.calendarInfo.month;
		int startIndex = this.calendarInfo.startIndex;
		
		for(int i = 0 ; i < this.calendarInfo.endIndex ; i++ ){
			MOMLCalendarItem item = new MOMLCalendarItem(getWindowContext(), this.calendarLayout);
			Calendar tempCal;
			if(i < startPosition) {
				int position = this.getCellPosition(i, startPosition);
				item.setDayText(Integer.toString(position));
				Bitmap itembg = MOMLCalendarItem.loadBitmap(this.getWindowContext(), "org_fenmevex_moml_framework/calendar/default.png");
				if(itembg == null){
					item.setItemBackground(this.calendarLayout.getItemBackground());
				}
				else{
					item.setBackgroundImage(new BitmapDrawable(itembg));
				}
				item.setDayTextColor(Color.GRAY);
				item.setTag(0);
			}
			else {
				if((i >= startPosition) && (i < endPosition)) {
					CalendarDataSource anCds = cds;
					int dayNumber = calcDayNumber(i, startPosition);
					anCds.setDate(year, month, dayNumber);
					// Cloned so that setting the day to read its weekday does not move the shared
					// calendar.
					tempCal = (Calendar)this.currentCalendar.clone();
					tempCal.set(Calendar.DAY_OF_MONTH, dayNumber);
					holiday = LayoutValueResolver.resolveHoliday(dayNumber, month, cds);
					item.setDayText(Integer.toString(dayNumber));
					// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so this yields 0 to 6.
					int dayOfweek = tempCal.get(Calendar.DAY_OF_WEEK)-1;
					int letterColor = LayoutValueResolver.weekdayColor(dayOfweek);
					item.setDayTextColor(letterColor);
					Bitmap itembg = MOMLCalendarItem.loadBitmap(this.getWindowContext(), "org_fenmevex_moml_framework/calendar/default.png");
					if(itembg == null){
						item.setItemBackground(this.calendarLayout.getItemBackground());
					}
					else{
						item.setBackgroundImage(new BitmapDrawable(itembg));
					}	

					int nextCalendarDay = cds.getField(5);
					int nextCalendarMonth = cds.getField(6);
					// A holiday's color overrides the weekday color set above, and its name
					// becomes the sub text even when isHoliday is false.
					if(holiday != null) {
						if(holiday.isHoliday()) {
							item.setDayTextColor(this.calendarLayout.getHolidayColor());
						}
						item.setSubText(holiday.getName());
					}
					
					if(nextCalendarMonth == 1 || nextCalendarMonth == 15){
						item.setSubText(item.getSubText() + String.format("%s.%s", nextCalendarDay, nextCalendarMonth));
					}
					item.updateText();
					// Only the cell whose index equals today's position is marked; in any other
					// month that position is -1.
					item.setToday(this.getTodayPosition(year, month, startPosition) == i);
					
					item.setHasData(this.hasDataOnDay(dayNumber));
					// The selected day is kept across month moves, so the same day number is
					// highlighted in the new month.
					item.setSelectedDay(this.calendarInfo.day == dayNumber);

					item.updateState();
					item.setTag(1);
				}
				else if(i >= endPosition){
					item.setDayText(Integer.toString(calcNextMonthDay(i, this.calendarInfo.cellCount, startIndex)));
					item.setDayTextColor(Color.GRAY);
					Bitmap itembg = MOMLCalendarItem.loadBitmap(this.getWindowContext(), "org_fenmevex_moml_framework/calendar/default.png");
					if(itembg == null){
						item.setItemBackground(this.calendarLayout.getItemBackground());
					}
					else{
						item.setBackgroundImage(new BitmapDrawable(itembg));
					}	
					item.setTag(2);
				}
			}

			list.add(item);
		}
		return list;
	}
	
	/**
	 * Returns null when the text does not match the dateFormat pattern, so the caller leaves that
	 * row's date fields unset.
	 */
	private Calendar parseDate(String date) {
		String dateFormat = this.getAttrValue("dateFormat");
		SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
		Calendar cal = null;
		
		try {
			Date parsedDate = dateFormatter.parse(date);
			cal = Calendar.getInstance();
			cal.setTime(parsedDate);
		} catch (ParseException e) {
			cal = null;
		}
		
		return cal;
	}
	
	/**
	 * Rows are visited by index, and each index is passed to xpathSaveDataSource before that row's
	 * expressions are evaluated. A row's date comes from listDate parsed with dateFormat; if
	 * listDate is absent, it comes from the listYear, listMonth and listDay values parsed as
	 * integers, which throws NumberFormatException on non-numeric text. A date attribute, when
	 * present, overrides both. Fields never set stay 0, so such a row matches no shown month.
	 */
	private void loadDataList() {
		
		if(this.dataSourceId == null)
			return;
		
		XpathManager xpathManager = new XpathManager();
		
		if(this.dataSourceId != null) {
			int count = DataSourceManager.getDataSourceNodeSize(this.getMomlContext().getId(), this.dataSourceId);
			for(int i = 0; i < count; i++) {
				xpathManager.xpathSaveDataSource(this.getMomlContext().getId(), this.dataSourceId, i);
				
				String mapDatePath = this.getAttrValue("listDate");
				
				// A new object per row; dataList keeps a reference to each one.
				this.currentData = this.new MOMLCalendarData();
				
				if(MOMLMisc.isNotEmpty(mapDatePath)) {					// listDate가 attribute에 존재
					Calendar cal = this.parseDate(xpathManager.xpathEvaluate(this.getMomlContext().getId(), mapDatePath));
					
					if(cal != null) {
						this.currentData.year = cal.get(Calendar.YEAR);
						this.currentData.month = cal.get(Calendar.MONTH) + 1;
						this.currentData.day = cal.get(Calendar.DAY_OF_MONTH);
					}
					
				} else {
					String yearEval = this.getAttrValue("listYear");
					if(yearEval != null) {
						String result = xpathManager.xpathEvaluate(this.getMomlContext().getId(), yearEval);
						this.currentData.year = Integer.parseInt(result);
					}
					String monthEval = this.getAttrValue("listMonth");
					if(monthEval != null) {
						String result = xpathManager.xpathEvaluate(this.getMomlContext().getId(), monthEval);
						this.currentData.month = Integer.parseInt(result);
					}
					String dayEval = this.getAttrValue("listDay");
					if(dayEval != null) {
						String result = xpathManager.xpathEvaluate(this.getMomlContext().getId(), dayEval);
						this.currentData.day = Integer.parseInt(result);
					}
				}	
				
				
				// The first eight characters are read at yyyyMMdd positions, so a result shorter
				// than eight characters throws StringIndexOutOfBoundsException.
				if(this.getAttrValue("date") != null) {
					String resultDate = xpathManager.xpathEvaluate(this.getMomlContext().getId(), this.getAttrValue("date"));
					String Year = resultDate.substring(0,4);
					String Month = resultDate.substring(4,6);
					String Day = resultDate.substring(6,8);				
					this.currentData.year = Integer.parseInt(Year);
					this.currentData.month = Integer.parseInt(Month);
					this.currentData.day = Integer.parseInt(Day);
				}
				
				
				
				String listContentEval = this.getAttrValue("listContent");
				String dataContentStr = null;
				if(listContentEval != null) {
					dataContentStr = xpathManager.xpathEvaluate(this.getMomlContext().getId(), listContentEval);
				}
				
				// Missing content is stored as an empty string, not null.
				if(dataContentStr != null) {
					this.currentData.content = dataContentStr;
				} else {
					this.currentData.content = "";
				}	
				this.dataList.add(this.currentData);
			}
		}
	}
	
	/**
	 * Needs the title and grid views from initCalendarView. The title follows currentCalendar and
	 * the data days are recomputed. The adapter is made once with the event listener but gets
	 * fresh items and is reattached on every refresh.
	 */
	private void refreshCalendarView() {
		
		// 타이틀 수행
		String title = LayoutValueResolver.formatTitle(this.currentCalendar);
		titleView.setText(title);
		
		this.daysWithData = this.collectDaysWithData();
		
		if(this.gridAdapter == null){
			this.gridAdapter = new CalendarAdapter(this.getMomlContext());
			this.gridAdapter.setListener(this.eventListener);
		}
		
		ArrayList calendarItemList = this.createCalendarItem();
		this.gridAdapter.setData(this.calendarInfo, this.daysWithData, calendarItemList);
		
		this.gridView.setAdapter(gridAdapter);
		this.gridView.setOnItemClickListener(this.gridAdapter);
	}
	
	
	/**
	 * Fills calendarInfo with the grid indices for currentCalendar. With a start offset of 3 and
	 * 30 days, monthEndIndex is 33; if trailingCells then returns 2, endIndex is 35 and lineCount
	 * is 5.
	 */
	private void updateCalendarInfo() {
		Calendar c = this.currentCalendar;
		
		int startIndex = ActionHistoryManager.startOffset(c);
		int CELL_COUNT = ActionHistoryManager.daysInMonth(c);
		int endIndex = CELL_COUNT + startIndex;
		int TITLE_WEEK_COUNT = LayoutValueResolver.getFirstWeekdayIndex(c);
		
		// Leading offset, day count and the previous month's length are read before normalize
		// may change the calendar.
		ActionHistoryManager.normalize(c);
		
		int weekCount = ActionHistoryManager.trailingCells(c, CELL_COUNT);
		endIndex += weekCount;
		int lineCount = endIndex / 7;
		
		
		this.calendarInfo.startIndex = startIndex;
		this.calendarInfo.cellCount = CELL_COUNT;
		this.calendarInfo.monthEndIndex = CELL_COUNT + startIndex;
		this.calendarInfo.titleWeekCount = TITLE_WEEK_COUNT;
		this.calendarInfo.endIndex = endIndex;
		this.calendarInfo.lineCount = lineCount;
	}
	

	/**
	 * Scales a 320-wide reference layout to the control width, which is raised to at least 320.
	 * For width 480 the ratio is 1.5 but (int)ratio is 1, so cellSize is (480 - 6) / 7 in integer
	 * arithmetic, which is 67. The grid is then 67 * 7 + 6 = 475 wide, and each side margin is
	 * (480 - 475) / 2 = 2.5. Grid height depends on lineCount, so updateCalendarInfo must run
	 * first.
	 */
	private void updateCalendarLayout() {
		
		int width = (int) this.ctrlLayoutValues[2];
		
		if(width <= 320){
			width = 320;
		}
		
		float ratio = width / 320f;
		
		this.calendarLayout.setWidthRatio(ratio);
		this.calendarLayout.setHeightRatio(ratio);
		
		CalendarInfo momlCalendarInfo = this.calendarInfo;
		int lineCount = momlCalendarInfo.lineCount;
		float cellSize = (width - 6*(int)ratio)/7;
		float gridViewSize = cellSize*7 + 6*(int)ratio;
		
		// 컨트롤 바
		this.calendarLayout.setControlBarHeight(40*ratio);
		this.calendarLayout.setCellWidth(cellSize);
		this.calendarLayout.setGapX(ratio);
		this.calendarLayout.setGapY(ratio);
		// 타이틀 그리드
		this.calendarLayout.setTitleHeight(30*ratio);
		this.calendarLayout.setTitleSpacing(ratio);
		// 달력
		this.calendarLayout.setMarginSide((width - gridViewSize)/2f);
		float gridViewHeight = this.calendarLayout.calcGridHeight(lineCount);
		this.calendarLayout.setHeight(gridViewHeight);
		this.calendarLayout.setWidth(gridViewSize);
		
		// With auto height, the layout is invalidated only when the height changed. getAutoHeight
		// calls this method while sizing, and the comparison stops repeated invalidations for the
		// same line count.
		if(this.getLayoutValueStr(3).equalsIgnoreCase("auto")) {
			if(gridViewHeight != this.lastAutoHeight) {
				this.lastAutoHeight = gridViewHeight;
				invalidateMomlLayout();
			}
		}
	}
	
	/**
	 * Returns null when no rows are loaded; otherwise it returns the day numbers, possibly
	 * repeated, of rows in the year and month of calendarInfo.calendar.
	 */
	private ArrayList collectDaysWithData() {
		ArrayList result = null;
		
		if(this.dataList == null) {
			return result;
		}
		
		if(this.dataList.size() <= 0) {
			return result;
		}
		
		CalendarInfo momlCalendarInfo = this.calendarInfo;
		Calendar c = momlCalendarInfo.calendar;
		
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		
		result = new ArrayList();
		for(int i = 0; i < this.dataList.size(); i++) {
			MOMLCalendarData data = (MOMLCalendarData) this.dataList.get(i);
			if(data.year == year && data.month == month) {
				result.add(data.day);
			}
		}
		
		return result;
	}
	
	/**
	 * One data-source row; the int fields stay 0 when the row gives no value.
	 */
	private class MOMLCalendarData {
		int day;
		int month;
		int year;
		String content;
	}
	
	/**
	 * Replaces all rows. The grid is redrawn only if refreshCalendarView has already created the
	 * adapter; otherwise the rows appear at the first refresh.
	 */
	@Override
	public void setDataSource(CallContext context, String dataSource) {
		super.setDataSource(context, dataSource);
		
		this.dataList.clear();
		if(this.dataSourceId != null) {
			this.loadDataList();
		}
		
		if(this.gridAdapter != null) {
			refreshCalendarView();
		}
	}
	
	/**
	 * Adopts the adapter's info and fires onChange without a redraw; unlike in the click
	 * callbacks, currentCalendar is not reassigned here.
	 */
	@Override
	public void onChangedDateForCalendar(CalendarInfo info){
		if(info == null){
			return;
		}
		
		this.calendarInfo = info;
		
		fireEvent("onChange");
	}
	/**
	 * The adapter's calendar also becomes currentCalendar, so the indices, layout and grid follow
	 * the month it carries.
	 */
	@Override
	public void onClickedNextDateForCalendar(CalendarInfo info){
		if(info == null){
			return;
		}
		
		this.calendarInfo = info;
		this.currentCalendar = info.calendar;
		updateCalendarInfo();
		// calendar layout 정보 업데이트
		updateCalendarLayout();
		this.refreshCalendarView();
	}
	@Override
	public void onClickedPreDateForCalendar(CalendarInfo info){
		if(info == null){
			return;
		}
		
		this.calendarInfo = info;
		this.currentCalendar = info.calendar;
		updateCalendarInfo();
		// calendar layout 정보 업데이트
		updateCalendarLayout();
		this.refreshCalendarView();
	}
	
	/**
	 * The yyyyMMdd default is the pattern parseDate uses when dateFormat is not given.
	 */
	@Override
	protected final String getDefaultAttrValue(String attrName) {
		String ret = null;
		
		if("dateFormat".equals(attrName)) {
			ret = "yyyyMMdd";
		} else if ("hasControlBar".equals(attrName)) {
			ret = "true";
		} else {
			ret = super.getDefaultAttrValue(attrName);
		}
		
		return ret;
	}
	
	/**
	 * Direction 2 is width and 3 is height, matching ctrlLayoutValues[2] and getLayoutValueStr(3)
	 * in updateCalendarLayout. Width is the 320 reference scaled by the parent's width ratio, and
	 * any other direction returns 0.
	 */
	@Override
	public float getMOMLAutoSize(int allDirection) {
		float autoSize = 0;
		
		if(allDirection == 2) {
			autoSize = 320f * this.getParentWidthRatio();
		} else if (allDirection == 3) {
			autoSize = this.getAutoHeight();
		}
		
		return autoSize;
	}
	
	@Override
	public float getMOMLHeight(CallContext context) {
		float height = 0;
		
		String heightStr = this.getLayoutValueStr(3);
		
		if(heightStr != null && heightStr.equalsIgnoreCase("auto")) {
			height = this.getAutoHeight();
		} else {
			height = super.getMOMLHeight(context);
		}
		
		return height;
	}
	
	// 현재 달력의 레이아웃 정보로 auto size를 구한다.
	private float getAutoHeight() {
		// Recomputing the layout here may invalidate the layout once if the height changed. The
		// pixel total is divided by the parent's height ratio, so 400 px with a ratio of 2 gives
		// 200.
		float resultPx = 0;
		
		this.updateCalendarLayout();
		resultPx = this.calendarLayout.getTotalHeight();
		
		float result = resultPx / this.getParentHeightRatio();
		
		return result;
	}
	
	@Override
	protected void setMOMLAttribute(){
		super.setMOMLAttribute();
		
		String attrScriptResult = this.getAttrValue("dataSource");
		this.setDataSource(new CallContext(this), attrScriptResult);
		
		// setVisibleControlBar uses controlBarLayout, so initCalendarView must have run before
		// this point.
		setVisibleControlBar( getAttrScriptResult("hasControlBar") );
	}
	
	/**
	 * A value other than true or false (ignoring case) leaves the bar unchanged but is still
	 * stored as the attribute; null does nothing.
	 */
	public void setVisibleControlBar(String isVisible){
		if (isVisible != null) {
			if (isVisible.equalsIgnoreCase("true") == true) {
				controlBarLayout.setVisibility(View.VISIBLE);
				this.calendarLayout.setControlBarMode(CalendarConstants.controlBarMode);
			}
			else if(isVisible.equalsIgnoreCase("false") == true) {
				controlBarLayout.setVisibility(View.GONE);
				this.calendarLayout.setControlBarMode(0);
			}
			this.setAttrValue("hasControlBar", isVisible);
		}
	}
	
	/**
	 * Handles horizontal swipes on the whole calendar: on release, horizontal travel over 70 px
	 * with vertical travel under 70 px counts as a swipe. A press at x 100, y 50 released at x
	 * 200, y 60 travels 100 and 10; since X grew, the previous month is shown and onFlickRight
	 * fires.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event){
		CalendarInfo momlCalendarInfo = this.calendarInfo;
		Calendar tc = momlCalendarInfo.calendar;
		boolean isFlingLeft = false;
		boolean result = false;
		
		
		final int SWIPE_MAX_OFF_PATH = 70;
		final int SWIPE_THRESHOLD_VELOCITY = 70;
		
		
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN :
			if(touchTracking == false) {
				touchTracking = true;
				touchDownX = event.getX();
				touchDownY = event.getY();
			}
			break;
			
		case MotionEvent.ACTION_MOVE :
			// Any vertical difference from the press point returns false at once, without passing
			// the move to the children.
			touchMoveY = event.getY();
			boolean moveDown = (touchMoveY - touchDownY)>0 ? true : false;
			boolean moveUp = (touchDownY - touchMoveY)>0 ? true : false;
			if (moveDown || moveUp) {
				return false;
			}
			break;
			
		case MotionEvent.ACTION_CANCEL :
		// A cancelled gesture is handled like a release, so it can also change the month.
		case MotionEvent.ACTION_UP :
			if(touchTracking == true) {
				touchTracking = false;
				touchUpX = event.getX();
				touchUpY = event.getY();
				
				boolean pathOk 		= Math.abs(touchUpX - touchDownX) 			> SWIPE_THRESHOLD_VELOCITY;
				boolean velocityOk 	= Math.abs(touchUpY - touchDownY) 			< SWIPE_MAX_OFF_PATH;

				isFlingLeft 		= (touchUpX - touchDownX) 					> 0;
				
				if(pathOk && velocityOk) {
					// event cancel
					event.setAction( MotionEvent.ACTION_CANCEL );
					super.dispatchTouchEvent(event);
					
					// this event is Flinged
					if(isFlingLeft) {
						moveToPreMonth();
						fireEvent("onFlickRight");
					} else {
						moveToNextMonth();
						fireEvent("onFlickLeft");
					}
					
					return true;
				}
			}
			break;
			
		default :
			break;
		}

		result = super.dispatchTouchEvent(event);
		return result;
	}
}
