/*
 * Exposes telephony and SIM details as the scriptable device.gsm.umts object. The constructor
 * creates one GsmUmtsInfo from the context, and each public getter returns that helper's answer
 * for the same name unchanged. Values, formats and failure behaviour therefore all come from the
 * helper. getObjectApiInfo lists which of these getters are registered as callable names.
 */
package org.fenmevex.moml.framework.pub.object.device;

import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.core.framework.GsmUmtsInfo;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

public class MOMLGsmUmtsDevice extends DeviceBase {
	public static final String CLASS_NAME = MOMLGsmUmtsDevice.class.getName();
	/**
	 * Built lazily by getObjectApiInfo and shared by every instance.
	 */
	public static ObjectApiInfo objApiInfo = null;

	/**
	 * Created once per device in the constructor; every getter reads through it, so it is non-null
	 * before any getter can run.
	 */
	private GsmUmtsInfo gsmInfo;

	public MOMLGsmUmtsDevice(MOMLContext momlContext) {
		super(momlContext);
		// The helper gets the same context this device was constructed with.
		gsmInfo = new GsmUmtsInfo(momlContext);
	}
	
	///////////////////
	// exposed APIs //
	//////////////////
	public int gsmAreaCode() {
		return gsmInfo.gsmAreaCode();
	}
	public int gsmCellId() {
		return gsmInfo.gsmCellId();
	}
	public String phoneType() {
		return gsmInfo.phoneType();
	}
	public String callState() {
		return gsmInfo.callState();
	}
	public String simState() {
		return gsmInfo.simState();
	}
	public String dataState() {
		return gsmInfo.dataState();
	}
	public String deviceId() {
		return gsmInfo.deviceId();
	}
	public String simCountry() {
		return gsmInfo.simCountry();
	}
	public String mailTag() {
		return gsmInfo.mailTag();
	}
	public String mailNumber() {
		return gsmInfo.mailNumber();
	}
	public String networkOperator() {
		return gsmInfo.networkOperator();
	}
	public String networkCountry() {
		return gsmInfo.networkCountry();
	}
	public String iccCard() {
		return gsmInfo.iccCard();
	}
	public String simOperator() {
		return gsmInfo.simOperator();
	}
	public String networkName() {
		return gsmInfo.networkName();
	}
	public String subscriberId() {
		return gsmInfo.subscriberId();
	}
	public String simSN() {
		return gsmInfo.simSN();
	}
	public String lineOneNumber() {
		return gsmInfo.lineOneNumber();
	}
	public String dataActivity() {
		return gsmInfo.dataActivity();
	}
	public String simName() {
		return gsmInfo.simName();
	}
	public String networkRoaming() {
		return gsmInfo.networkRoaming();
	}
	public String networkType() {
		return gsmInfo.networkType();
	}
	public String softwareVersion() {
		return gsmInfo.softwareVersion();
	}
	
	/**
	 * Fills the static registry on the first call only and returns the same object afterwards. It
	 * registers 21 names, each with argument count 0 to match the zero-parameter getters, and with
	 * a null second argument, unlike the GPS aliases that point to another method.
	 */
	public static ObjectApiInfo getObjectApiInfo() {
		if(objApiInfo  == null) {
			// The registry key device.gsm.umts is the same string that getDefaultName returns.
			objApiInfo = ObjectApiInfo.createObjectApiInfo("device.gsm.umts", "1.1.0.dev", "1.1.0", "", MOMLGsmUmtsDevice.class.getSuperclass());
			objApiInfo.registerMethod("simName", null, 0, "1.1.0.dev", "1.1.0", "");
			objApiInfo.registerMethod("simCountry", null, 0, "1.1.0.dev", "1.1.0", "");
			objApiInfo.registerMethod("simOperator", null, 0, "1.1.0.dev", "1.1.0", "");
			objApiInfo.registerMethod("simSN", null, 0, "1.1.0.dev", "1.1.0", "");
			objApiInfo.registerMethod("subscriberId", null, 0, "1.1.0.dev", "1.1.0", "");
			objApiInfo.registerMethod("networkName", null, 0, "1.1.0.dev", "1.1.0", "");
			objApiInfo.registerMethod("networkCountry", null, 0, "1.1.0.dev", "1.1.0", "");
			objApiInfo.registerMethod("networkOperator", null, 0, "1.1.0.dev", "1.1.0", "");
			objApiInfo.registerMethod("networkRoaming", null, 0, "1.1.0.dev", "1.1.0", "");
			objApiInfo.registerMethod("networkType", null, 0, "1.1.0.dev", "1.1.0", "");
			objApiInfo.registerMethod("phoneType", null, 0, "1.1.0.dev", "1.1.0", "");
			objApiInfo.registerMethod("mailTag", null, 0, "1.1.0.dev", "1.1.0", "");
			objApiInfo.registerMethod("mailNumber", null, 0, "1.1.0.dev", "1.1.0", "");
			objApiInfo.registerMethod("callState", null, 0, "1.1.0.dev", "1.1.0", "");
			objApiInfo.registerMethod("lineOneNumber", null, 0, "1.1.0.dev", "1.1.0", "");
			objApiInfo.registerMethod("deviceId", null, 0, "1.1.0.dev", "1.1.0", "");
			objApiInfo.registerMethod("softwareVersion", null, 0, "1.1.0.dev", "1.1.0", "");
			objApiInfo.registerMethod("dataActivity", null, 0, "1.1.0.dev", "1.1.0", "");
			objApiInfo.registerMethod("iccCard", null, 0, "1.1.0.dev", "1.1.0", "");
			objApiInfo.registerMethod("gsmCellId", null, 0, "1.1.0.dev", "1.1.0", "");
			objApiInfo.registerMethod("gsmAreaCode", null, 0, "1.1.0.dev", "1.1.0", "");
		}
		return objApiInfo;
	}
	
	/**
	 * Returns the same name used as the registry key in getObjectApiInfo.
	 */
	@Override
	public String getDefaultName() {
		return "device.gsm.umts";
	}
}
