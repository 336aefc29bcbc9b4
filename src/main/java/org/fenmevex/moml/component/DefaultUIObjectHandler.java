/*
 * Default MOMLUIObjectHandler that routes onCreate and onClick events to overridable methods and
 * answers "true" only when the matching method returns true; any other event, or a false result,
 * gives null.
 */
package org.fenmevex.moml.component;

import org.fenmevex.moml.framework.pub.core.MOMLUIObject;
import org.fenmevex.moml.framework.pub.core.MOMLUIObjectHandler;

public class DefaultUIObjectHandler implements MOMLUIObjectHandler {

	@Override
	public String onEvent(MOMLUIObject obj, String en, String... args) {
		if (en.equals("onCreate")) {
			if (onCreate(obj)) {
				return "true";
			}
		} else if (en.equals("onClick")) {
			if (onClick(obj)) {
				return "true";
			}
		}

		return null;
	}
	
	public boolean onCreate(MOMLUIObject obj) {
		return false;
	}
	
	public boolean onClick(MOMLUIObject obj) {
		return false;
	}
	
	@Override
	public MOMLUIObject onCreateChild(MOMLUIObject obj, String en, String id) {
		return null;
	}

}
