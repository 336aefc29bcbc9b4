/*
 * Holds two ThemeSets that setThemes replaces together. The getters never return null, since the
 * fields start as empty sets and setThemes puts a new empty set in place of a null.
 */
package org.fenmevex.moml.core.framework;

/**
 * The application-wide themes a container falls back to when none of its own theme layers has
 * an item (MOMLUIContainer.findThemeHashMap): first the primary theme, then the fallback theme.
 * Both start empty, so lookups answer null until themes are set.
 */
public final class ThemeManager
{
	private ThemeSet primaryTheme = new ThemeSet();
	private ThemeSet fallbackTheme = new ThemeSet();
	
	public ThemeManager()
	{
	}
	
	public ThemeSet getPrimaryTheme()
	{
		return primaryTheme;
	}
	
	public ThemeSet getFallbackTheme()
	{
		return fallbackTheme;
	}
	
	/**
	 * Sets the application themes, e.g. the selected THEMES block of the application's theme
	 * file and its default block; null stands for an empty theme.
	 */
	public void setThemes(ThemeSet primary, ThemeSet fallback)
	{
		// setThemes(null, x) leaves the primary theme empty and x as the fallback.
		primaryTheme = primary != null ? primary : new ThemeSet();
		fallbackTheme = fallback != null ? fallback : new ThemeSet();
	}
}
