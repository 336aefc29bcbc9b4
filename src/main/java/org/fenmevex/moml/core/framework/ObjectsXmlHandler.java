/*
 * SAX handler that fills a map from each OBJECT element's name attribute to its jsName attribute
 * while a document is parsed. getNameMap returns the live map, so it is complete only after
 * parsing has ended.
 */
package org.fenmevex.moml.core.framework;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the names under which MOML objects appear to a web page's JavaScript, from
 * &lt;OBJECTS&gt;&lt;OBJECT name="device" jsName="agate.device"/&gt;...&lt;/OBJECTS&gt;.
 * An OBJECT without both attributes is skipped.
 */
public final class ObjectsXmlHandler extends DefaultHandler {

	/**
	 * Raw map of name to jsName strings. A later OBJECT with the same name replaces the earlier
	 * jsName.
	 */
	private final HashMap nameMap = new HashMap();

	public HashMap getNameMap() {
		return nameMap;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// A parser that is not namespace aware may report an empty localName, so the qualified
		// name is used in that case. Element names match case-sensitively.
		String element = localName != null && localName.length() > 0 ? localName : qName;
		if ("OBJECT".equals(element)) {
			String name = attributes.getValue("name");
			String jsName = attributes.getValue("jsName");
			if (name != null && name.length() > 0 && jsName != null && jsName.length() > 0) {
				nameMap.put(name, jsName);
			}
		}
	}
}
