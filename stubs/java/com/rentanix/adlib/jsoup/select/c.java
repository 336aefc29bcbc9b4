// Stand-in for the ad SDK's bundled jsoup (element list c): a list of org.jsoup Elements.
package com.rentanix.adlib.jsoup.select;

import java.util.ArrayList;
import java.util.Collection;

import org.jsoup.nodes.Element;

public class c extends ArrayList<Element> {

	public c(Collection<Element> elements) {
		super(elements);
	}
}
