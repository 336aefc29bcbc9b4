/*
 * Gives every script object the same plumbing: the owning MOMLContext and a lazily built
 * ObjectApiInfo that declares the two listener methods. The script name comes from the engine's
 * API record for the instance. One EventObject per instance carries every add, remove and dispatch
 * of listeners. Subclasses extend the static API info and override onDestroyObject to release what
 * they hold.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.ArrayList;

import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.EventObject;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

/**
 * Base of the script objects (application, math, file, ...). Each subclass has a constructor
 * taking the MOMLContext, is registered with the context's MOMLObjectManager under
 * getDefaultName(), and declares its script API in a static getObjectApiInfo() built on this
 * class's, which gives every object addEventListener and removeEventListener.
 */
public class DeviceBase {
	/**
	 * Shared by all instances and built only on the first call to getObjectApiInfo.
	 */
	public static ObjectApiInfo objApiInfo;

	private MOMLContext momlContext;
	private EventObject eventObject;

	public DeviceBase(MOMLContext momlContext) {
		this.momlContext = momlContext;
	}

	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			// The info is built with an empty name and with the superclass of DeviceBase; both
			// listener methods are then registered with identical settings.
			objApiInfo = ObjectApiInfo.createObjectApiInfo("", "1.0.0", "1.0.0", "", DeviceBase.class.getSuperclass());
			objApiInfo.registerMethod("addEventListener", null, true, 2, "1.0.7", "1.0.7", "");
			objApiInfo.registerMethod("removeEventListener", null, true, 2, "1.0.7", "1.0.7", "");
		}
		return objApiInfo;
	}

	/**
	 * The name scripts use for the object, such as "math" or "device.gps"; by default the name
	 * of the class's script API.
	 */
	public String getDefaultName() {
		ObjectApiInfo info = MomlEngine.getObjectApiInfo(this);
		// An object whose class has no registered API gets the empty name.
		return info != null ? info.getName() : "";
	}

	public String getName() {
		return getDefaultName();
	}

	public MOMLContext getMomlContext() {
		return momlContext;
	}

	/**
	 * The context of the MOML view, normally its activity.
	 */
	public Context getWindowContext() {
		return momlContext.getMomlView().getContext();
	}

	/**
	 * Width and height of the display in pixels.
	 */
	public float[] getScreenSize() {
		DisplayMetrics metrics = getWindowContext().getResources().getDisplayMetrics();
		// The pixel counts are returned as floats, width first and then height.
		return new float[] { metrics.widthPixels, metrics.heightPixels };
	}

	private EventObject getEventObject() {
		// The EventObject is created on first use with the name the object has at that moment, and
		// every later call goes through this same instance.
		if (eventObject == null) {
			eventObject = new EventObject(momlContext, getName());
		}
		return eventObject;
	}

	public void addEventListener(CallContext caller, String eventName, String funcName) {
		// A null function name is ignored when a listener is added, while removal passes it on to
		// EventObject unchanged.
		if (funcName != null) {
			getEventObject().addEventListener(caller, eventName, funcName);
		}
	}

	public void removeEventListener(CallContext caller, String eventName, String funcName) {
		getEventObject().removeEventListener(caller, eventName, funcName);
	}

	/**
	 * Runs the script listeners of the event; params holds name/value pairs, as EventObject
	 * expects.
	 */
	public void dispatchEvent(String eventName, ArrayList params) {
		getEventObject().dispatchEvent(eventName, params);
	}

	/**
	 * Called when the context that owns the object is destroyed; subclasses release what they
	 * hold.
	 */
	public void onDestroyObject() {
	}
}
