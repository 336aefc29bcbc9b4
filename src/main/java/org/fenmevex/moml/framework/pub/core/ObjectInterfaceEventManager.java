/*
 * Registry of script functions listening to events on named objects. A raw HashMap maps each
 * object name to an ObjectEventListeners, created on the first addEventListener for that name.
 * Queries on a name with no entry answer false or null rather than creating one. Removal leaves
 * the per-object entry in the map.
 */
package org.fenmevex.moml.framework.pub.core;

import java.util.ArrayList;
import java.util.HashMap;

import org.fenmevex.moml.core.framework.ObjectEventListeners;

public class ObjectInterfaceEventManager {
	private HashMap listenersByObject;

	public ObjectInterfaceEventManager(MOMLContext momlContext) {
		listenersByObject = new HashMap();
	}

	/**
	 * Adding twice for a new name reuses the entry made by the first call, so all of an object's
	 * events share one ObjectEventListeners.
	 */
	public void addEventListener(CallContext callContext, final String objectName, final String eventName, String funcName)
	{
		ObjectEventListeners listeners = (ObjectEventListeners) listenersByObject.get(objectName);
		if (listeners == null) {
			listeners = new ObjectEventListeners();
			listenersByObject.put(objectName, listeners);
		}
		
		listeners.addListener(callContext, eventName, funcName);
	}
	
	public boolean existsObjectEventFunction(String objectName, String eventName, ObjectEventFunction function) {
		ObjectEventListeners listeners = (ObjectEventListeners)listenersByObject.get(objectName);
		if (listeners != null)
			return listeners.existsFunction(eventName, function);
		else 
			return false;
	}
	
	/**
	 * Returns null, not an empty list, when the object has no listeners, so callers must check for
	 * null.
	 */
	public ArrayList getCloneFuncNames(String objectName, String eventName) {		
		ObjectEventListeners listeners = (ObjectEventListeners) listenersByObject.get(objectName);
		if (listeners != null) 
			return listeners.getFuncNames(eventName);
		else 
			return null;
	}
	
	public boolean listenerExists(String objectName, String eventName) {
		ObjectEventListeners listeners = (ObjectEventListeners)listenersByObject.get(objectName);
		if (listeners != null) 
			return (listeners.hasListener(eventName));
		else 
			return false;
	}
	
	/**
	 * Unknown object names are ignored; nothing is created.
	 */
	public void removeEventListener(CallContext callContext, final String objectName, final String eventName, String funcName)
	{
		ObjectEventListeners listeners = (ObjectEventListeners)listenersByObject.get(objectName);
		if (listeners != null) {
			listeners.removeListener(callContext, eventName, funcName);
		}
	}
}
