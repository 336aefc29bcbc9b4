/*
 * Holder with one public map field; a new entry starts with themeMap null, the state that means no
 * match.
 */
package org.fenmevex.moml.core.framework;

import java.util.HashMap;

/**
 * A container's cached theme lookup; themeMap is null when no theme item matched, so misses are
 * cached too.
 */
public final class ThemeCacheEntry {
	public HashMap themeMap;

	public ThemeCacheEntry() {
	}
}
