/*
 * useThemeAttrs is a compile-time constant, so classes that read it take its value in when they
 * are compiled and must be rebuilt after a change. The private constructor keeps the class from
 * being created.
 */
package org.fenmevex.moml.core.framework;

/**
 * Theme settings of the controls.
 */
public final class ThemeConfig {
	/**
	 * When true, each control merges its theme item and layout attributes once into a map and
	 * caches looked-up values there, instead of asking the container's theme on every lookup.
	 */
	public static final boolean useThemeAttrs = true;

	private ThemeConfig() {
	}
}
