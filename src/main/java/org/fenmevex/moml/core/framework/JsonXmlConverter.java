/*
 * Walks a parsed JSON value recursively and writes elements into one StringBuilder. appendValue
 * writes an element's content, appendMember turns an array into repeated elements of one name, and
 * appendElement wraps content in tags. Keys go through elementName and scalar text through
 * appendText, so the output holds only escaped text and adjusted names. The class keeps no state
 * between calls.
 */
package org.fenmevex.moml.core.framework;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes JSON as XML elements for json.toXml, which puts them in a DATA element so pages can
 * read them with xpath or use them as a data source:
 * <ul>
 * <li>each member of an object becomes an element named by its key ({"a":1} gives
 * &lt;a&gt;1&lt;/a&gt;);</li>
 * <li>an array member repeats the element once per item ({"a":[1,2]} gives
 * &lt;a&gt;1&lt;/a&gt;&lt;a&gt;2&lt;/a&gt;); items of an array that is not a member (the top
 * value, or an array in an array) are item elements;</li>
 * <li>strings, numbers and booleans become the text of their element, null an empty one.</li>
 * </ul>
 * Characters a key may not have in an XML name become '_', and a key that cannot start one
 * (or starts with "xml") gets a '_' in front: "1st" gives "_1st", "a b" gives "a_b".
 */
public final class JsonXmlConverter {
	private static final String ITEM = "item";

	private JsonXmlConverter() {
	}

	/** The XML of the parsed JSON; "" for null. */
	public static String toXml(JsonData json) {
		if (json == null)
			return "";
		StringBuilder sb = new StringBuilder();
		// A top-level array yields a run of item elements. A top-level object yields its member
		// elements side by side with no enclosing element. A top-level scalar yields bare escaped
		// text; for example, "5" gives 5.
		if (json.getValue() instanceof JSONArray)
			appendMember(sb, ITEM, json.getValue());
		else
			appendValue(sb, json.getValue());
		return sb.toString();
	}

	/** The content of an element holding the value. */
	private static void appendValue(StringBuilder sb, Object value) {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			for (Iterator it = object.keys(); it.hasNext();) {
				String key = (String) it.next();
				appendMember(sb, elementName(key), object.opt(key));
			}
		} else if (value instanceof JSONArray) {
			appendMember(sb, ITEM, value);
		} else if (value != null && value != JSONObject.NULL) {
			appendText(sb, value.toString());
		}
	}

	/** The element name with the value; one element per item for an array. */
	private static void appendMember(StringBuilder sb, String name, Object value) {
		// Example: {"a":[1,[2]]} gives <a>1</a><a><item>2</item></a>. Only the outer array takes
		// the member name; the inner array becomes item elements inside it. An empty array writes
		// nothing, so {"a":[]} gives "".
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++)
				appendElement(sb, name, array.opt(i));
		} else {
			appendElement(sb, name, value);
		}
	}

	private static void appendElement(StringBuilder sb, String name, Object value) {
		sb.append('<').append(name).append('>');
		appendValue(sb, value);
		sb.append("</").append(name).append('>');
	}

	private static String elementName(String key) {
		// The extra capacity leaves room for the '_' that may be put in front.
		StringBuilder sb = new StringBuilder(key.length() + 1);
		for (int i = 0; i < key.length(); i++) {
			char c = key.charAt(i);
			boolean ok = Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
			sb.append(ok ? c : '_');
		}
		// Examples: "" becomes "_", "-x" becomes "_-x", and "XMLdata" becomes "_XMLdata" because
		// the xml test ignores case. Character.isLetterOrDigit also keeps letters outside ASCII.
		if (sb.length() == 0 || !(Character.isLetter(sb.charAt(0)) || sb.charAt(0) == '_')
				|| key.regionMatches(true, 0, "xml", 0, 3))
			sb.insert(0, '_');
		return sb.toString();
	}

	private static void appendText(StringBuilder sb, String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Only <, > and & are escaped, which is enough for element text; quotes are kept as
			// they are.
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			default:
				// characters XML 1.0 cannot hold at all are left out
				if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r')
					sb.append(c);
			}
		}
	}
}
