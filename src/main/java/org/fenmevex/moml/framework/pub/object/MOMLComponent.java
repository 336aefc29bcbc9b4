/*
 * Contract for plug-in components that scripts can call. The component manager creates an
 * implementation by class name, and initBase then gives it its Android context, the base component
 * below it in the chain, the user object from registration and its script object. Scripts find its
 * functions through getObjectApiInfo and call them through callFunction.
 */
package org.fenmevex.moml.framework.pub.object;

import android.content.Context;

import org.fenmevex.moml.framework.pub.core.MOMLObject;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

/**
 * A component registered by class name through MOMLView.registerObjectComponent. The component
 * manager creates it with its no-argument constructor and links it to its base component.
 */
public interface MOMLComponent {
	/**
	 * Called once after creation. base is the component this one extends (the built-in root at
	 * the end of the chain), userObject the object given at registration, object the script
	 * object the component serves.
	 */
	void initBase(Context context, MOMLComponent base, Object userObject, MOMLObject object);

	MOMLComponent getBase();

	Context getContext();

	/**
	 * The functions and properties the component offers to scripts, or null for none.
	 */
	ObjectApiInfo getObjectApiInfo();

	/**
	 * Runs a function the API info declares and returns its value as a string.
	 */
	String callFunction(String functionName, Object... args);
}
