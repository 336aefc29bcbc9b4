/*
 * Builds an Android date or time picker as this control's view, chosen when setMOMLAttribute
 * evaluates the "type" attribute as script: "date" builds a DatePicker, "time" a TimePicker, and
 * other values build neither. Start values come from the device clock and are then overridden by
 * the year, month and day attributes or by the ampm, hour and minute attributes. The date is kept
 * in defaultYear, defaultMonth (1-based) and defaultDay and pushed to the widget through
 * updateDatePicker. The time is kept as a 24-hour hour, a minute and a lowercase amPm. Static
 * helpers read and write one instance's private fields for code outside the class.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import java.lang.reflect.Method;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import org.fenmevex.moml.core.framework.AgateScriptBridge;
import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.core.framework.DatePickerListener;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.TimePickerListener;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

/**
 * Date or time picker chosen by the "type" attribute; each instance keeps its own date.
 */
public class MOMLUIDateTimePicker extends BaseControl {
	private DatePicker datePicker;
	private TimePicker timePicker;
	private CallContext callContext;
	/**
	 * Lowercase "am" or "pm"; the hour setters compare it against "pm".
	 */
	private String amPm;
	/**
	 * Held as a 24-hour value, 0 to 23, as Calendar.HOUR_OF_DAY gives it.
	 */
	private int hour;
	private int minute;
	private String pickerType;
	/**
	 * Built once by getObjectApiInfo and shared by every instance.
	 */
	public static ObjectApiInfo objApiInfo = null;
	/**
	 * Both listeners are built with this control; the date listener is attached again on each
	 * updateDatePicker call.
	 */
	private DatePicker.OnDateChangedListener dateChangedListener = new DatePickerListener(this);
	private TimePicker.OnTimeChangedListener timeChangedListener = new TimePickerListener(this);

	private int defaultYear;
	private int defaultMonth;
	private int defaultDay;
	/**
	 * Set only when the "onChangeSelect" attribute exists; otherwise it stays null, as does
	 * callContext.
	 */
	private String selectCallbackName;

	public MOMLUIDateTimePicker(MOMLContext context, MOMLUIFrameLayout parent, DocumentNode element) {
		super(context, parent, element); 
	}

	/**
	 * Falls back to the date picker for any other type, so it returns null when no picker was
	 * built.
	 */
	private View getPickerView() {
		if (pickerType.equals("date"))
			return datePicker;

		else if (pickerType.equals("time"))
			return timePicker;

		else
			return datePicker;
	}

	public static String getSelectCallbackName(MOMLUIDateTimePicker element) {
		return element.selectCallbackName;
	}
	public static void setDefaultYear(MOMLUIDateTimePicker element, int aYear){
		element.defaultYear = aYear;
	}
	public static void setAmPmOf(MOMLUIDateTimePicker element, String string) {
		element.amPm = string;
	}
	public static void setHourOf(MOMLUIDateTimePicker element, int hours) {
		element.hour = hours;
	}

	public static CallContext getCallContextOf(MOMLUIDateTimePicker element) {
		return element.callContext;
	}

	private void initDefaultDate() {
		Calendar cal = Calendar.getInstance();
		defaultYear = cal.get(Calendar.YEAR);
		// Calendar months are zero-based, so one is added here and removed again in updateDatePicker;
		// May is stored as 5 and passed as 4.
		defaultMonth = cal.get(Calendar.MONTH)+1;
		defaultDay = cal.get(Calendar.DATE);
	}
	public static void setDefaultMonth(MOMLUIDateTimePicker element, int aMonth){
		element.defaultMonth = aMonth;
	}

	public static void setMinuteOf(MOMLUIDateTimePicker momluiDateTimePicker, int minutes) {
		momluiDateTimePicker.minute = minutes;
	}

	private void initCurrentTime() {
		Calendar cal = Calendar.getInstance();
		DateFormatSymbols symbols = new DateFormatSymbols(Locale.ENGLISH);
		// Calendar.AM_PM is 0 or 1 and indexes the English symbols, so "PM" becomes "pm".
		amPm = symbols.getAmPmStrings()[cal.get(Calendar.AM_PM)].toLowerCase(Locale.US);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
	}

	public static void setDefaultDay(MOMLUIDateTimePicker element, int aDay) {
		element.defaultDay = aDay;
	}

	private void createDatePicker() {
		String intYear = uiElement.getAttrValue("year");
		String intMonth = uiElement.getAttrValue("month");
		String intDay = uiElement.getAttrValue("day");
		// Attribute values override the clock defaults; a non-numeric value makes parseInt throw
		// NumberFormatException.
		if(intYear != null)
			defaultYear = Integer.parseInt(intYear);
		if(intMonth != null)
			defaultMonth = Integer.parseInt(intMonth);
		if(intDay != null) 
			defaultDay = Integer.parseInt(intDay);

		datePicker = new DatePicker(getWindowContext());
		//런타임에 버전별로 다른부분만 해결
		try {
			// Any exception, including a missing method, is swallowed and the widget keeps its
			// platform default; when both calls succeed, the picker shows spinners without the
			// calendar view.
			Method calendarViewShownMethod = DatePicker.class.getMethod("setCalendarViewShown", boolean.class);
			if(calendarViewShownMethod != null)
				calendarViewShownMethod.invoke(datePicker, false);
		}catch(Exception e){
		}

		try {
			Method spinnersShownMethod = DatePicker.class.getMethod("setSpinnersShown", boolean.class);
			if(spinnersShownMethod != null)
				spinnersShownMethod.invoke(datePicker, true);
		}catch(Exception e){
		}

		updateDatePicker();
	}
	private void parseSelectCallback() {
		String onChangeSelectFunc = uiElement.getAttrValue("onChangeSelect");
		if (onChangeSelectFunc != null ) {
			callContext = new CallContext(this);
			// Keeps the text between the first "." and the first "}", so "{page.onPicked}" yields
			// "onPicked"; with no "." it starts at index 0, and a value without "}" makes
			// substring throw.
			selectCallbackName = onChangeSelectFunc.substring(onChangeSelectFunc.indexOf(".")+1, onChangeSelectFunc.indexOf("}"));
		}
	}

	private void updateDatePicker() {
		// init sets the widget date and listener in one call, so every date setter attaches
		// dateChangedListener again.
		datePicker.init(defaultYear, defaultMonth-1, defaultDay, dateChangedListener);
	}

	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			// The "AmPm" and "pickerType" names match the getAmPm/setAmPm and
			// getPickerType/setPickerType accessors; setDate and setTime are each registered for 0
			// and 3 arguments.
			objApiInfo = ObjectApiInfo.createObjectApiInfo("DATETIMEPICKER", "1.0.0", "1.0.0", "", MOMLUIDateTimePicker.class.getSuperclass());
			objApiInfo.registerProperty("year", null, "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("month", null, "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("day", null, "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("ampm", "AmPm", "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("hour", null, "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("minute", null, "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("type", "pickerType", "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("setDate", "setDatePicker", 0, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("setDate", "setDatePicker", 3, "1.0.0", "1.0.0", "");

			objApiInfo.registerMethod("setTime", "setTimePicker", 0, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("setTime", "setTimePicker", 3, "1.0.0", "1.0.0", "");
		}
		return objApiInfo;
	} 

	public String getAmPm() {
		return amPm;
	}
	@Override
	public View getCtrlView() {
		return getPickerView();
	}
	public int getDay() {
		return defaultDay;
	}
	@Override
	protected final String getDefaultAttrValue(String attrName) {
		// Returns null for every attribute, so this control supplies no defaults of its own.
		return null;
	}
	public int getHour() {
		return hour;
	}
	public int getMinute() {
		return minute;
	}

	public int getMonth() {
		return defaultMonth;
	}
	public String getPickerType() {
		return pickerType;
	}
	public int getYear() {
		return defaultYear;
	}
	public void setAmPm(String string) {
		amPm = string;
	}

	public void setDatePicker(int aYear, int aMonth, int aDay){
		// Does nothing in time mode; aMonth is 1-based, so 5 is stored as 5 and handed to the
		// widget as 4.
		if(datePicker != null){

			String year = Integer.toString(aYear);
			String month = Integer.toString(aMonth);
			String day = Integer.toString(aDay);
			if(year != null)
				defaultYear = Integer.parseInt(year);
			if(month != null)
				defaultMonth = Integer.parseInt(month);
			if(day != null) 
				defaultDay = Integer.parseInt(day);

			updateDatePicker();
		}
	}

	public void setDay(int day) {
		defaultDay = day;
		updateDatePicker();
	}

	public void setHour(int hours) {
		// Assumes a 12-hour value in amPm "pm"; 3 becomes 15, and 12 stays noon. Throws if amPm is
		// still null.
		if(amPm.equals("pm") && hours < 12)
			this.hour = hours+12;
		else this.hour = hours;
		timePicker.setCurrentHour(hour);
	}

	@Override
	protected void setMOMLAttribute() {
		super.setMOMLAttribute();
		// Runs after the superclass attributes are applied, and this call is what builds the
		// picker widget.
		setPickerType(getAttrValue("type"));
	}

	public void setMinute(int minute) {
		this.minute = minute;
		timePicker.setCurrentMinute(this.minute);
	}
	public void setMonth(int month) {
		defaultMonth = month;
		updateDatePicker();
	}
	public void setPickerType(String pickerType) {
		// The raw type may be a script expression, so it is evaluated with this control as the
		// call context.
		AgateScriptBridge as = new AgateScriptBridge(getMomlContext(), new CallContext(this), null);
		this.pickerType = as.evaluate(pickerType);
		if(pickerType == null)
			this.pickerType = "date";
		if (this.pickerType.equals("date")) {
			// Clock defaults are set first so that the attribute values read by createDatePicker
			// override them.
			initDefaultDate();
			createDatePicker();
			parseSelectCallback();
			addView(datePicker);
			// Makes the picker fill the control; set after addView so these params replace the
			// ones addView assigns.
			datePicker.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		else if (this.pickerType.equals("time")) {
			initCurrentTime();
			setTimePicker();
			parseSelectCallback();
			addView(timePicker);
			timePicker.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	public void setTimePicker(){
		// This local shadows the amPm field, which is updated only when the attribute is present.
		String amPm = uiElement.getAttrValue("ampm");
		String intHour = uiElement.getAttrValue("hour");
		String intMinute = uiElement.getAttrValue("minute");
		if(amPm != null)
			this.amPm = amPm;
		if(intHour != null) {
			this.hour = Integer.parseInt(intHour);
			// With "pm", hours below 12 gain 12, so 3 becomes 15 and 12 stays 12; with "am" or no
			// ampm the value is used as given.
			if(amPm != null && amPm.equals("pm") && this.hour < 12)
				this.hour += 12;
		}
		if(intMinute != null) 
			this.minute = Integer.parseInt(intMinute);

		timePicker = new TimePicker(getWindowContext());
		// The widget shows a 12-hour clock while hour is held in 24-hour form.
		timePicker.setIs24HourView(false);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		// Listened to only once the initial time is set, so setting it does not count as a change.
		timePicker.setOnTimeChangedListener(timeChangedListener);
	}

	/**
	 * Changes only amPm and the widget; the hour and minute fields keep their old values, and
	 * nothing happens before a time picker exists.
	 */
	public void setTimePicker(String aAmPm, int aHour, int aMinute) {
		if(timePicker != null) {
			if(aAmPm != null) {
				amPm = aAmPm;
				// A null aAmPm keeps the previous amPm and uses aHour unchanged.
				if(amPm.equals("pm")) {
					if(aHour < 12)
						aHour += 12;
				}
			}
			timePicker.setCurrentHour(aHour);
			timePicker.setCurrentMinute(aMinute);
		}
	}

	public void setYear(int year) {
		defaultYear = year;
		updateDatePicker();
	}
}
