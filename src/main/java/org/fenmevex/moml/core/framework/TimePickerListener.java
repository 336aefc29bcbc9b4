/*
 * Copies each time change from an Android TimePicker into a MOMLUIDateTimePicker. It then runs the
 * picker's select callback by name through the function manager, using the picker's own call
 * context.
 */
package org.fenmevex.moml.core.framework;

import android.widget.TimePicker;

import org.fenmevex.moml.framework.pub.ui.MOMLUIDateTimePicker;

/**
 * Takes the time chosen on a DATETIMEPICKER's time picker as the picker's hour (0 to 23), minute
 * and ampm, then runs its onChangeSelect function.
 */
public final class TimePickerListener implements TimePicker.OnTimeChangedListener
{
	private MOMLUIDateTimePicker picker;

	public TimePickerListener(MOMLUIDateTimePicker picker)
	{
		this.picker = picker;
	}

	@Override
	public final void onTimeChanged(TimePicker view, int hourOfDay, int minute)
	{
		MOMLUIDateTimePicker.setHourOf(picker, hourOfDay);
		MOMLUIDateTimePicker.setMinuteOf(picker, minute);
		// The hour is stored in 24-hour form and ampm is derived from it: 0 and 11 give am, 12
		// gives pm.
		MOMLUIDateTimePicker.setAmPmOf(picker, hourOfDay < 12 ? "am" : "pm");

		String callback = MOMLUIDateTimePicker.getSelectCallbackName(picker);
		// With no callback name, only the stored values change.
		if (callback != null)
		{
			picker.getMomlContext().getFuncManager().functionExecute(MOMLUIDateTimePicker.getCallContextOf(picker), callback);
		}
	}
}
