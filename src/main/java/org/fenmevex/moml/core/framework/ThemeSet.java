/*
 * Builds a map from theme key to attribute map out of SAX attributes: setAttributes runs once per
 * THEME element, and findItem serves the lookups.
 */
package org.fenmevex.moml.core.framework;

import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * The THEME items of one THEMES block. Each THEME names the controls it styles with "id" (the
 * value controls give as themeId) and/or "element" (the element name, such as BUTTON); its
 * other attributes are the default attribute values. Items are keyed "id\"element" with either
 * side empty when not given, the keys MOMLUIContainer.getThemeItem looks up. A later THEME with
 * the same key adds to and overrides the earlier one.
 */
public final class ThemeSet {
	private final HashMap items = new HashMap();

	public ThemeSet() {
	}

	public void setAttributes(Attributes attributes) {
		String themeId = "";
		String element = "";
		HashMap values = new HashMap();

		for (int i = 0; i < attributes.getLength(); i++) {
			// With namespace processing off, a SAX parser gives an empty local name, so the
			// qualified name is used.
			String name = attributes.getLocalName(i);
			if (name == null || name.length() == 0)
				name = attributes.getQName(i);
			String value = attributes.getValue(i);

			if (name.equals("id")) {
				themeId = value;
			} else if (name.equals("element")) {
				element = value;
			} else {
				values.put(name, value);
			}
		}

		// id "big" with element "BUTTON" gives the key big"BUTTON; element "LABEL" alone gives
		// "LABEL.
		String key = themeId + "\"" + element;
		HashMap item = (HashMap) items.get(key);
		if (item == null) {
			items.put(key, values);
		} else {
			item.putAll(values);
		}
	}

	/**
	 * The default attributes stored under the key, or null.
	 */
	public HashMap findItem(String key) {
		// The stored map itself is returned, so a caller's changes change the set; ThemeLayer
		// copies it before merging.
		return (HashMap) items.get(key);
	}
}
