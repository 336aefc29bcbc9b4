/*
 * Two static concurrent maps with list keys remember reflection results. lookup keys on class,
 * upper bound, name and a copy of the parameter types, and stores a sentinel for a failed search
 * so that search is not repeated. The function map is written only through cache and read only
 * through lookupCached. Entries are never removed, so results last as long as the class.
 */
package org.fenmevex.moml.core.framework;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches reflective method lookups, misses included, for the script dispatch. Two caches are
 * kept: methods found by exact parameter types, and script functions resolved by name and
 * argument count (filled by the caller through cache()).
 */
public final class ReflectionCache {
	/**
	 * A real Method, this class's missing(), used only as a marker, because ConcurrentHashMap
	 * cannot hold null values.
	 */
	private static final Method MISSING;
	static {
		try {
			MISSING = ReflectionCache.class.getDeclaredMethod("missing");
		} catch (NoSuchMethodException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static final Map methods = new ConcurrentHashMap();
	private static final Map functions = new ConcurrentHashMap();

	private ReflectionCache() {
	}

	/**
	 * The sentinel stored for a function that was looked up and not found.
	 */
	public static Method missing() {
		return MISSING;
	}

	/**
	 * The function cached for the class, name and argument count: a method, missing() when it
	 * is known not to exist, or null when it was never looked up.
	 */
	public static Method lookupCached(Class cls, String funcName, int nArgs) {
		return (Method) functions.get(functionKey(cls, funcName, nArgs));
	}

	/**
	 * Remembers the result of a function lookup; a null method is remembered as missing().
	 */
	public static void cache(Class cls, String funcName, int nArgs, Method method) {
		functions.put(functionKey(cls, funcName, nArgs), method != null ? method : MISSING);
	}

	/**
	 * Finds the method with this name and exactly these parameter types, declared in cls or a
	 * superclass. The search stops after top, or at the root class when top is null. Returns
	 * null when there is none. Non-public methods are made accessible.
	 */
	public static Method lookup(Class cls, Class top, String name, Class[] parameterTypes) {
		if (cls == null || name == null)
			return null;
		// Copied so that a caller who later changes its array cannot change a cached key. A null
		// array counts as no parameters.
		Class[] types = parameterTypes != null ? (Class[]) parameterTypes.clone() : new Class[0];
		// Lists from Arrays.asList compare element by element, so two lookups with equal arguments
		// reach the same entry.
		List key = Arrays.asList(new Object[] { cls, top, name, Arrays.asList(types) });

		Method method = (Method) methods.get(key);
		// Two threads may both miss and search. Both store the same result, so the race only costs
		// a repeated search.
		if (method == null) {
			method = search(cls, top, name, types);
			methods.put(key, method != null ? method : MISSING);
		}
		// The sentinel never leaves this method: callers get null for a method that does not
		// exist.
		return method == MISSING ? null : method;
	}

	/**
	 * Same as lookup, and shares its cache.
	 */
	public static Method findMethod(Class cls, Class top, String name, Class[] parameterTypes) {
		return lookup(cls, top, name, parameterTypes);
	}

	/**
	 * Same as lookup, and shares its cache.
	 */
	public static Method getCachedMethod(Class cls, Class top, String name, Class[] parameterTypes) {
		return lookup(cls, top, name, parameterTypes);
	}

	private static Method search(Class cls, Class top, String name, Class[] types) {
		for (Class c = cls; c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(name, types);
				try {
					m.setAccessible(true);
				} catch (RuntimeException e) {
					// left as declared; invoke reports the access problem
				}
				return m;
			} catch (NoSuchMethodException e) {
				// try the superclass
			}
			// The top class itself is searched before the loop stops. When top is not one of the
			// superclasses, the search runs up to Object.
			if (c == top)
				break;
		}
		return null;
	}

	private static List functionKey(Class cls, String funcName, int nArgs) {
		// The boxed count takes part in equals, so (cls, "f", 2) and (cls, "f", 3) are separate
		// entries.
		return Arrays.asList(new Object[] { cls, funcName, Integer.valueOf(nArgs) });
	}
}
