/*
 * SAX handler that collects AR points from latitude and longitude attributes on any element.
 * Points go to a private list during the parse. endDocument swaps them into the caller's shared
 * list, so readers never see a half-built list.
 */
package org.fenmevex.moml.core.framework;

import java.util.ArrayList;

import org.fenmevex.moml.framework.pub.ui.MOMLUIARItem;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the points of an AR view from its gpsUpdateSource document: every element with
 * latitude and longitude attributes is a point, named by its id. The view's list is replaced
 * only when the whole document has been read, under the list's lock.
 */
public class ARItemHandler extends DefaultHandler {
	private ArrayList points;
	private ArrayList found = new ArrayList();

	public ARItemHandler(ArrayList points) {
		this.points = points;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String latitude = attributes.getValue("latitude");
		String longitude = attributes.getValue("longitude");
		// An element missing either attribute is not a point, whatever its tag.
		if (latitude == null || longitude == null) {
			return;
		}
		try {
			MOMLUIARItem item = new MOMLUIARItem();
			// The id may be null when the element has none.
			item.setId(attributes.getValue("id"));
			item.setLatitude(Double.parseDouble(latitude.trim()));
			item.setLongitude(Double.parseDouble(longitude.trim()));
			found.add(item);
		} catch (NumberFormatException e) {
			// a point without a readable position is left out
		}
	}

	@Override
	public void endDocument() {
		// Until endDocument runs, points keeps its previous contents, so a parse that stops early
		// leaves the old points in place.
		synchronized (points) {
			points.clear();
			points.addAll(found);
		}
	}
}
