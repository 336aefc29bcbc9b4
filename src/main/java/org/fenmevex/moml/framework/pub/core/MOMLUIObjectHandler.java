package org.fenmevex.moml.framework.pub.core;

/**
 * Receives the events of the UI elements it is registered for, with MOMLView.addUIObjectHandler
 * under an element's full id (for example "root"), and may wrap the children of a container.
 */
public interface MOMLUIObjectHandler {
	/**
	 * Called for each event of the element. A non-null result is the event's value and stops the
	 * element's own script handler (the event attribute) from running.
	 */
	String onEvent(MOMLUIObject obj, String eventName, String... args);

	/**
	 * Called when a child of a container that uses this handler is initialised. A non-null result
	 * replaces the child's UI object.
	 */
	MOMLUIObject onCreateChild(MOMLUIObject parent, String elementName, String id);
}
