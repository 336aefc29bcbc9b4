/*
 * Keeps an insertion-ordered map from name to object, plus a queue of built-in class names not yet
 * created. A lookup that misses drains the whole queue once, and getObjectNames drains it as well,
 * so its listing is complete. Objects registered earlier take precedence over built-ins with the
 * same default name. destroyObjects calls onDestroyObject on each DeviceBase and then empties both
 * collections, so later lookups find nothing.
 */
package org.fenmevex.moml.framework.pub.object;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.core.framework.Log2;
import org.fenmevex.moml.framework.pub.core.MOMLContext;

/**
 * The script objects of a context by name ("application", "math", "device.gps", ...).
 *
 * Object classes are given by class name, so the engine refers to none of them at compile time;
 * each has a constructor taking the MOMLContext and is registered under its getDefaultName().
 * "application" is created with the manager, since the engine needs it at once; the other
 * built-in objects are created on the first lookup that misses, when every manager of the
 * context exists. A class that is not there or fails to construct is left out.
 */
public class MOMLObjectManager {
	private static final String OBJECT_PACKAGE = "org.fenmevex.moml.framework.pub.object.";

	/**
	 * Relative to OBJECT_PACKAGE: "device.MOMLGpsDevice" becomes
	 * "org.fenmevex.moml.framework.pub.object.device.MOMLGpsDevice".
	 */
	private static final String[] DEFAULT_CLASSES = {
		"MOMLString", "MOMLMath", "MOMLDate", "MOMLJson", "File", "MOMLBase64", "MOMLXpath",
		"XmlProcessing", "Xslt", "MOMLDevice", "device.MOMLGpsDevice", "device.MOMLGsmUmtsDevice",
		"device.MOMLLightDevice", "MOMLMedia", "MOMLSound", "MOMLAnimation", "appLauncher.AppLauncher",
		"MOMLAudioRecord", "MOMLContact", "MOMLDBObject", "MOMLDateTimePicker", "http.Http",
	};

	/** The application's string resources (application STRING@src). */
	public MOMLRes res;

	private MOMLContext context;
	private LinkedHashMap objects = new LinkedHashMap();
	/** Class names of the built-in objects not created yet. */
	private ArrayList pendingClasses = new ArrayList();

	public MOMLObjectManager(MOMLContext context) {
		this.context = context;
		this.res = new MOMLRes(context);

		MOMLApplication application = new MOMLApplication(context);
		objects.put(application.getDefaultName(), application);

		for (int i = 0; i < DEFAULT_CLASSES.length; i++) {
			pendingClasses.add(OBJECT_PACKAGE + DEFAULT_CLASSES[i]);
		}
	}

	/**
	 * Creates an object of the class now and registers it under name, or under its
	 * getDefaultName() when name is null.
	 */
	public void registerBaseObjectClass(String name, String className) {
		// Created at once and put into the map, replacing any object already under that name, a
		// built-in included.
		DeviceBase object = createObject(className);
		if (object != null) {
			objects.put(name != null ? name : object.getDefaultName(), object);
		}
	}

	private DeviceBase createObject(String className) {
		try {
			Class cls = Class.forName(className);
			// getConstructor finds only a public constructor, so a class without a public
			// (MOMLContext) constructor is skipped.
			return (DeviceBase) cls.getConstructor(MOMLContext.class).newInstance(context);
		} catch (Throwable e) {
			Log2.warn("MOMLObjectManager", "object class " + className + " not created: " + e);
		}
		return null;
	}

	private void createPendingObjects() {
		while (!pendingClasses.isEmpty()) {
			// Removed before it is created, so a class that fails is not tried again.
			String className = (String) pendingClasses.remove(0);
			DeviceBase object = createObject(className);
			// An object registered before under the same name stays.
			if (object != null && !objects.containsKey(object.getDefaultName())) {
				objects.put(object.getDefaultName(), object);
			}
		}
	}

	/**
	 * Adds or replaces the object registered under name.
	 */
	public void addObject(String name, MOMLObjectComponent object) {
		objects.put(name, object);
	}

	/**
	 * The object registered under name, or null.
	 */
	public Object findObject(String name) {
		Object object = objects.get(name);
		// Only a miss triggers creation; once the queue is empty, a miss returns null without any
		// work.
		if (object == null && !pendingClasses.isEmpty()) {
			createPendingObjects();
			object = objects.get(name);
		}
		return object;
	}

	public Set<String> getObjectNames() {
		createPendingObjects();
		return objects.keySet();
	}

	/**
	 * Tells every object that its context ends, then forgets them.
	 */
	public void destroyObjects() {
		for (Iterator it = objects.values().iterator(); it.hasNext();) {
			Object object = it.next();
			// Only DeviceBase objects get the callback; other objects are simply dropped.
			if (object instanceof DeviceBase) {
				try {
					((DeviceBase) object).onDestroyObject();
				} catch (Exception e) {
					// A failing object is printed and the loop goes on, so the remaining objects
					// are still told.
					e.printStackTrace();
				}
			}
		}
		objects.clear();
		// Clearing the queue means built-ins that were never created are not created by a later
		// lookup.
		pendingClasses.clear();
	}
}
