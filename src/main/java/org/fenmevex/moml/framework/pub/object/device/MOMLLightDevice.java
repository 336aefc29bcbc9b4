package org.fenmevex.moml.framework.pub.object.device;

import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.core.framework.LightSensorInfo;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

/**
 * Exposes the ambient light sensor as the script object "device.light". All sensor access, update
 * timing and callbacks are handled by LightSensorInfo.
 */
public class MOMLLightDevice extends DeviceBase {
	public static final String CLASS_NAME = MOMLLightDevice.class.getName();
	public static ObjectApiInfo objApiInfo = null;
	private LightSensorInfo lightInfo;
	
	public MOMLLightDevice(MOMLContext momlContext) {
		super(momlContext);
		lightInfo = new LightSensorInfo(momlContext);
	}
	

	///////////////////
	// exposed APIs //
	//////////////////
	/**
	 * 조도센서의 update 주기를 return 하는 API
	 */
	public int updateInterval() {
		return lightInfo.updateInterval();
	}
	/**
	 * 조도센서의 update 주기를 설정하는 API
	 */
	public void setUpdateInterval(int aUpdateInterval) {
		lightInfo.setUpdateInterval(aUpdateInterval);
	}
	/**
	 * 조도센서의 update 함수를 설정하는 API
	 */
	public void updateFunction(CallContext context, String functionName) {
		lightInfo.updateFunction(context, functionName);
	}
	
	/*
	 * 조도 intensity 값을 가져오는 API
	 */
	public float intensity() {
		return lightInfo.intensity();
	}

	/**
	 * 조도센서의 모델 명을 return 하는 API
	 */
	public String name() {
		return lightInfo.name();
	}
	/**
	 * 조도센서의 vendor 명을 return 하는 API
	 */
	public String vendor() {
		return lightInfo.vendor();
	}
	/**
	 * 조도센서의 version 정보를 가져오는 API
	 */
	public int version() {
		return lightInfo.version();
	}
	/**
	 * 조도센서의 power 소모량을 표시하는 API
	 */
	public float power() {
		return lightInfo.power();
	}
	/**
	 * 조도센서의 maximum 측정 값을 표시하는 API
	 */
	public float maximumRange() {
		return lightInfo.maximumRange();
	}
	/**
	 * 조도센서의 resolution 값을 표시하는 API
	 */
	public float resolution() {
		return lightInfo.resolution();
	}
	
	/**
	 * Lazily builds the shared API table. updateFunction is registered through the overload with
	 * an extra true flag; its argument count of 1 covers only the function name, not the
	 * CallContext.
	 */
	public static ObjectApiInfo getObjectApiInfo() {
		if(objApiInfo  == null) {
			 objApiInfo = ObjectApiInfo.createObjectApiInfo("device.light", "1.1.0.dev", "1.1.0", "", MOMLLightDevice.class.getSuperclass());
			 objApiInfo.registerMethod("updateInterval", null, 0, "1.1.0.dev", "1.1.0", "");
 			 objApiInfo.registerMethod("setUpdateInterval", null, 1, "1.1.0.dev", "1.1.0", "");
 			 objApiInfo.registerMethod("updateFunction", null, true, 1, "1.1.0.dev", "1.1.0", "");
			 objApiInfo.registerMethod("intensity", null, 0, "1.1.0.dev", "1.1.0", "");
			 objApiInfo.registerMethod("name", null, 0, "1.1.0.dev", "1.1.0", "");
			 objApiInfo.registerMethod("vendor", null, 0, "1.1.0.dev", "1.1.0", "");
			 objApiInfo.registerMethod("version", null, 0, "1.1.0.dev", "1.1.0", "");
			 objApiInfo.registerMethod("power", null, 0, "1.1.0.dev", "1.1.0", "");
			 objApiInfo.registerMethod("maximumRange", null, 0, "1.1.0.dev", "1.1.0", "");
			 objApiInfo.registerMethod("resolution", null, 0, "1.1.0.dev", "1.1.0", "");
		}
		return objApiInfo;
	}
	
	@Override
	public String getDefaultName() {
		return "device.light";
	}
}
