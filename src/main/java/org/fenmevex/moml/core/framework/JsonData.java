/*
 * Parses the text once, in the constructor, into a value that never changes afterwards. org.json
 * errors are turned into the checked JsonParseException with the same message and cause.
 */
package org.fenmevex.moml.core.framework;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * One parsed JSON value: an object (org.json.JSONObject), an array (JSONArray), a string, a
 * number, a boolean or JSONObject.NULL. JsonXmlConverter writes it as XML.
 */
public final class JsonData {
	private final Object value;

	/**
	 * Parses the text, which must hold one JSON value and nothing after it.
	 */
	public JsonData(String text) throws JsonParseException {
		try {
			JSONTokener tokener = new JSONTokener(text);
			Object parsed = tokener.nextValue();
			// nextClean skips whitespace and returns 0 at the end of input. So "[1] " is accepted
			// and "[1] x" is rejected.
			if (tokener.nextClean() != 0)
				throw tokener.syntaxError("text after the JSON value");
			value = parsed;
		} catch (JSONException e) {
			throw new JsonParseException(e.getMessage(), e);
		}
	}

	public Object getValue() {
		return value;
	}
}
