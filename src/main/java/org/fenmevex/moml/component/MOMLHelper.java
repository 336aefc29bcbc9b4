/*
 * Builds small script strings and runs them on a MOMLUIObject, and searches a view tree for a view
 * of a given class. Arguments and values are turned into strings, escaped and wrapped in single
 * quotes before runScript sees them.
 */
package org.fenmevex.moml.component;

import android.view.View;
import android.view.ViewGroup;

import org.fenmevex.moml.framework.pub.core.MOMLUIObject;

public class MOMLHelper {

	/**
	 * Backslashes are doubled first, so the backslashes added for \r, \t, \n and ' are not doubled
	 * again; for example, it's becomes it\'s.
	 */
	private static String escapeFunctionScriptString(String str) {
		String ret = str.replace("\\", "\\\\");
		ret = ret.replace("\r", "\\r");
		ret = ret.replace("\t", "\\t");
		ret = ret.replace("\n", "\\n");
		ret = ret.replace("'", "\\'");
		return ret;
	}

	/**
	 * For name f and arguments 1 and a'b the script is f('1','a\'b'); a null argument throws on
	 * toString.
	 */
	public static String runFunction(MOMLUIObject obj, String name,
			Object... args) {
		String script = "";

		script += name;
		script += "(";

		boolean isPrevArgExist = false;
		for (int i = 0; i < args.length; i++) {
			if (isPrevArgExist)
				script += ",";

			isPrevArgExist = true;

			String s = "'" + escapeFunctionScriptString(args[i].toString())
					+ "'";
			script += s;
		}

		script += ")";

		return obj.runScript(script);
	}

	public static String setAttribute(MOMLUIObject obj, String name, Object value) {
		String script = "";

		script += name;
		script += "=";

		String s = "'" + escapeFunctionScriptString(value.toString())
				+ "'";
		script += s;

		return obj.runScript(script);
	}

	/**
	 * Depth-first in child order: the view itself is checked before its children, and null means
	 * no match.
	 */
	public static View findViewByClass(View view, Class<?> cl) {
		if (cl.isInstance(view)) {
			return view;
		}

		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			final int count = group.getChildCount();
			for (int i = 0; i < count; i++) {
				View subView = group.getChildAt(i);
				View searchView = findViewByClass(subView, cl);
				if (searchView != null) {
					return searchView;
				}
			}
		}

		return null;
	}
	
}
