/*
 * Lets scripts push a date or a time into an on-screen picker named by id.
 * ContainerResolver.resolve looks up the picker, and its setters get the values unchanged, with no
 * range checks here. The registry built by getObjectApiInfo holds only these two methods.
 */
package org.fenmevex.moml.framework.pub.object;

import org.fenmevex.moml.core.framework.ContainerResolver;
import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.ui.MOMLUIDateTimePicker;

public class MOMLDateTimePicker extends DeviceBase {

    public static final String OBJ_NAME = "datetimePicker";
    
	public static final String CLASS_NAME = MOMLDateTimePicker.class.getName();
	public static ObjectApiInfo objApiInfo;

	public MOMLDateTimePicker(MOMLContext aContext) {
		super(aContext);
	}

	/**
	 * Built on the first call and cached in the static field. The numeric argument matches the
	 * four script-visible parameters of each method after the CallContext.
	 */
	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo(OBJ_NAME, "1.1.0.dev", "1.1.0", "", MOMLDateTimePicker.class.getSuperclass());
			objApiInfo.registerMethod("setDate", null, true, 4, "1.1.0.dev", "1.1.0", "");
			objApiInfo.registerMethod("setTime", null, true, 4, "1.1.0.dev", "1.1.0", "");
		}
		return objApiInfo;
	}

	@Override
	public String getDefaultName() {
		return OBJ_NAME;
	}

	public void setDate(CallContext aCallContext, String aId, int year, int month, int day) {
		getMomlContext().getUIManager();
		// The resolved object is cast directly, so an id that resolves to a different component
		// throws ClassCastException. The UI manager result on the line before is discarded.
		MOMLUIDateTimePicker datetimePicker = (MOMLUIDateTimePicker) ContainerResolver.resolve(aCallContext, aId, false);
		datetimePicker.setYear(year);
		datetimePicker.setMonth(month);
		datetimePicker.setDay(day);
	}

	public void setTime(CallContext aCallContext, String aId, String ampm, int hour, int min) {
		getMomlContext().getUIManager();
		MOMLUIDateTimePicker datetimePicker = (MOMLUIDateTimePicker) ContainerResolver.resolve(aCallContext, aId, false);
		// The marker is passed as the given string, with no normalisation, before the hour and
		// minute are set.
		datetimePicker.setAmPm(ampm);
		datetimePicker.setHour(hour);
		datetimePicker.setMinute(min);
	}
}
