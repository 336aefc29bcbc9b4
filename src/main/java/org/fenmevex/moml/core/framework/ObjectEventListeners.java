/*
 * Keeps, per event name, a list of ObjectEventFunction entries. addListener and removeListener
 * find an entry by its function name plus the identity of its call context's parent.
 * existsFunction checks for the entry object itself, and getFuncNames hands out a copy for
 * dispatch. An event's list is made on its first add and dropped by removeListener once it is
 * empty.
 */
package org.fenmevex.moml.core.framework;

import java.util.ArrayList;
import java.util.HashMap;

import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.ObjectEventFunction;

/**
 * The script functions listening to the events of one object, per event name, in the order they
 * were added. A function is identified by its name and the container it was registered from (the
 * parent of its call context), since that container decides which function the name resolves to.
 */
public class ObjectEventListeners {
	private final HashMap listenersByEvent = new HashMap();

	public ObjectEventListeners() {
	}

	private static boolean sameListener(ObjectEventFunction function, CallContext callContext, String funcName) {
		if (!function.getFuncName().equals(funcName)) {
			return false;
		}
		CallContext registered = function.getCallContext();
		Object registeredParent = registered != null ? registered.getParent() : null;
		Object parent = callContext != null ? callContext.getParent() : null;
		// Parents are compared by identity, not with equals. A null call context matches only an
		// entry whose own context, or that context's parent, is null.
		return registeredParent == parent;
	}

	private ObjectEventFunction find(ArrayList list, CallContext callContext, String funcName) {
		for (int i = 0; i < list.size(); i++) {
			ObjectEventFunction function = (ObjectEventFunction) list.get(i);
			if (sameListener(function, callContext, funcName)) {
				return function;
			}
		}
		return null;
	}

	/**
	 * Adding a listener that is already registered only refreshes its call context.
	 */
	public void addListener(CallContext callContext, String eventName, String funcName) {
		// A null event or function name adds nothing. The same name registered from two containers
		// makes two entries.
		if (eventName == null || funcName == null) {
			return;
		}
		ArrayList list = (ArrayList) listenersByEvent.get(eventName);
		if (list == null) {
			list = new ArrayList();
			listenersByEvent.put(eventName, list);
		}
		ObjectEventFunction function = find(list, callContext, funcName);
		if (function == null) {
			function = new ObjectEventFunction(funcName);
			list.add(function);
		}
		// The context is set on an existing entry too, so the latest context from the same
		// container is the one used.
		function.setCallContext(callContext);
	}

	public void removeListener(CallContext callContext, String eventName, String funcName) {
		ArrayList list = (ArrayList) listenersByEvent.get(eventName);
		// An unknown event or a null function name does nothing.
		if (list == null || funcName == null) {
			return;
		}
		ObjectEventFunction function = find(list, callContext, funcName);
		if (function != null) {
			list.remove(function);
		}
		// Removing the last listener drops the event's list, so hasListener then gives false and
		// getFuncNames gives null, as for an event never registered.
		if (list.isEmpty()) {
			listenersByEvent.remove(eventName);
		}
	}

	/**
	 * Whether this very listener entry is still registered for the event.
	 */
	public boolean existsFunction(String eventName, ObjectEventFunction function) {
		ArrayList list = (ArrayList) listenersByEvent.get(eventName);
		return list != null && list.contains(function);
	}

	/**
	 * A copy of the event's listeners, so they can be run while listeners are added or removed;
	 * null when the event has none.
	 */
	public ArrayList getFuncNames(String eventName) {
		ArrayList list = (ArrayList) listenersByEvent.get(eventName);
		return list != null ? new ArrayList(list) : null;
	}

	public boolean hasListener(String eventName) {
		ArrayList list = (ArrayList) listenersByEvent.get(eventName);
		return list != null && !list.isEmpty();
	}
}
