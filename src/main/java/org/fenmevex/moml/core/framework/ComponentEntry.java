/*
 * A plain holder whose package-private fields are assigned after the empty constructor builds it.
 */
package org.fenmevex.moml.core.framework;

/**
 * One registered component: its name, the name of the component it extends, the class that
 * implements it and the object handed to it.
 */
final class ComponentEntry {
	String name;
	String parent;
	String className;
	Object userObj;

	ComponentEntry() {
	}
}
