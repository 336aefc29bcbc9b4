/*
 * Builds an id-to-string map from STRING elements for the device's locale. load reads a string
 * file through AgateScriptBridge and replaces the whole map. The static updateLangResMap can fill
 * any map a caller holds. Plain STRING elements are put first, then the STRINGS blocks whose lang
 * matches the default Locale, so a localized value of an id wins wherever its block sits in the
 * file.
 */
package org.fenmevex.moml.framework.pub.object;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.fenmevex.moml.core.framework.AgateScriptBridge;
import org.fenmevex.moml.framework.core.MOMLElement;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;

/**
 * String resources by id, for the language of the device.
 *
 * The resources are STRING and STRINGS elements, as in a page or in the application's string
 * file (inside a MOML root):
 *
 *   &lt;STRING id="title" value="Chat"/&gt;
 *   &lt;STRINGS lang="ko"&gt;&lt;STRING id="title" value="..."/&gt;&lt;/STRINGS&gt;
 *
 * A STRING outside STRINGS applies to every language; a STRINGS block applies when its lang is
 * the device's language ("ko") or language and country ("ko_KR"), and overrides the plain ones.
 */
public class MOMLRes {
	private MOMLContext context;
	/**
	 * Maps id to value. load swaps in a new map rather than clearing this one, so a map handed out
	 * earlier by getLangResMap keeps its old contents.
	 */
	private HashMap langResMap = new HashMap();

	public MOMLRes(MOMLContext context) {
		this.context = context;
	}

	/**
	 * Reads the string file at path (already resolved) into this object's map.
	 */
	public void load(CallContext callContext, String path) {
		ArrayList elements = new AgateScriptBridge(context, callContext).readElements("", path);
		AgateScriptBridge.reset();
		// A file that gives no element list still ends with an empty map, which drops the strings
		// of an earlier load.
		HashMap map = new HashMap();
		if (elements != null) {
			updateLangResMap(map, elements);
		}
		langResMap = map;
	}

	public HashMap getLangResMap() {
		return langResMap;
	}

	private static boolean isDeviceLanguage(String lang) {
		if (lang == null) {
			return false;
		}
		Locale locale = Locale.getDefault();
		// '-' becomes '_' and case is ignored, so "ko-kr" matches a device in ko_KR, while "ko"
		// matches that language in any country.
		String normalized = lang.replace('-', '_');
		return normalized.equalsIgnoreCase(locale.getLanguage())
				|| normalized.equalsIgnoreCase(locale.getLanguage() + "_" + locale.getCountry());
	}

	/**
	 * Puts the strings of the elements that apply to the device's language into map.
	 */
	public static void updateLangResMap(HashMap map, ArrayList stringRes) {
		// Matching STRINGS blocks are set aside and applied only after every plain STRING. When
		// several blocks match, such as "ko" and then "ko_KR", later blocks overwrite earlier ones
		// in document order, and a repeated id keeps its last value.
		ArrayList localized = new ArrayList();
		for (int i = 0; i < stringRes.size(); i++) {
			MOMLElement element = (MOMLElement) stringRes.get(i);
			if ("STRING".equals(element.getName())) {
				putString(map, element);
			} else if ("STRINGS".equals(element.getName()) && isDeviceLanguage(element.getAttrValue("lang"))) {
				localized.add(element);
			}
		}
		for (int i = 0; i < localized.size(); i++) {
			MOMLElement strings = (MOMLElement) localized.get(i);
			// Only the direct children of a block are read, so STRINGS nested inside STRINGS are
			// ignored.
			for (int j = 0; j < strings.getItemSize(); j++) {
				MOMLElement element = strings.getItem(j);
				if ("STRING".equals(element.getName())) {
					putString(map, element);
				}
			}
		}
	}

	private static void putString(HashMap map, MOMLElement element) {
		String id = element.getAttrValue("id");
		// An element without an id is skipped. One without a value is stored as "", the default
		// passed to getAttrValue.
		if (id != null) {
			map.put(id, element.getAttrValue("value", ""));
		}
	}
}
