package org.fenmevex.moml.core.framework;

import android.widget.DatePicker;

import org.fenmevex.moml.framework.pub.ui.MOMLUIDateTimePicker;

/**
 * Takes the date chosen on a DATETIMEPICKER's date picker as the picker's date (month counted
 * from 1), then runs its onChangeSelect function, where the script reads year, month and day.
 */
public final class DatePickerListener implements DatePicker.OnDateChangedListener
{
	private MOMLUIDateTimePicker picker;

	public DatePickerListener(MOMLUIDateTimePicker picker)
	{
		this.picker = picker;
	}

	@Override
	public final void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		// setDefaultYear is the picker's setter of the year.
		MOMLUIDateTimePicker.setDefaultYear(picker, year);
		MOMLUIDateTimePicker.setDefaultMonth(picker, monthOfYear + 1);
		MOMLUIDateTimePicker.setDefaultDay(picker, dayOfMonth);

		String callback = MOMLUIDateTimePicker.getSelectCallbackName(picker);
		if (callback != null)
		{
			picker.getMomlContext().getFuncManager().functionExecute(MOMLUIDateTimePicker.getCallContextOf(picker), callback);
		}
	}
}
