/*
 * Finds methods with getMethod, so only public methods are found, inherited ones included. Every
 * failure is printed and swallowed, whether a missing method, a thrown invocation error, or the
 * NullPointerException a null target causes.
 */
package org.fenmevex.moml.core.framework;

import java.lang.reflect.Method;

/**
 * Calls public methods by name, for platform types a build may lack (web permission requests,
 * file chooser parameters). A failing call is logged and gives null.
 */
public final class ReflectionHelper {

	private ReflectionHelper() {
	}

	public static Object invoke(Object target, String methodName) {
		try {
			Method m = target.getClass().getMethod(methodName);
			// the platform's class behind a public type need not be public itself
			m.setAccessible(true);
			return m.invoke(target);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * getMethod matches argType exactly, so it must be the declared parameter type, not a subclass
	 * of it. The return value of the call is dropped.
	 */
	public static void invokeWithArg(Object target, String methodName, Class argType, Object arg) {
		try {
			Method m = target.getClass().getMethod(methodName, argType);
			m.setAccessible(true);
			m.invoke(target, arg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
