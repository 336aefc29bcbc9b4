/*
 * Mutable record of one orientation setting: a name, a string value, and allowed and denied lists
 * held as given. names maps Orientation ordinals to entry names, so its order must match that
 * enum.
 */
package org.fenmevex.moml.core.framework;

import java.util.ArrayList;

public final class OrientationEntry {
	public static final String[] names = { "portrait", "landscape" };

	private String name = null;
	private String value = null;
	private ArrayList allowed = null;
	private ArrayList denied = null;
	
	public OrientationEntry(String name, String value, ArrayList allowed, ArrayList denied) {
		this.name = name;
		this.value = value;
		this.allowed = allowed;
		this.denied = denied;
	}
	
	public final String getName() {
		return this.name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getValue() {
		return this.value;
	}

	public final void setValue(String value) {
		this.value = value;
	}

	public final ArrayList getAllowed() {
		return this.allowed;
	}

	public final ArrayList getDenied() {
		return this.denied;
	}
}
