/*
 * Resolves drawable, id and string resources of the app's own package by their prefixed names
 * through Resources.getIdentifier.
 */
package org.fenmevex.moml.framework.pub.core;

import android.content.Context;

/**
 * Looks up app resources by a prefixed name, so "title" resolves as
 * "org_fenmevex_moml_framework_title".
 */
public class MOMLAndroid {
	private static String toResourceName(String original) {
		return "org_fenmevex_moml_framework_" + original;
	}

	public static int getDrawableResourceId(Context context, String id) {
		// getIdentifier returns 0 when no resource of that type and name exists.
		int resId = context.getResources().getIdentifier(toResourceName(id), "drawable", context.getPackageName());
		return resId;
	}
	public static int getResourceIdentifier(Context context, String id) {
		int resId = context.getResources().getIdentifier(toResourceName(id), "id", context.getPackageName());
		return resId;
	}

	public static String getString(Context context, String id) {
		int resId = getStringResourceId(context, id);
		// A missing string yields id 0, and getString then throws Resources.NotFoundException.
		String ret = context.getResources().getString(resId);
		return ret;
	}

	public static int getStringResourceId(Context context, String id) {
		int resId = context.getResources().getIdentifier(toResourceName(id), "string", context.getPackageName());
		return resId;
	}
}
