// Stand-in for the ad SDK's bundled jsoup (document/element e): wraps an org.jsoup Element
// (a Document is one) and hands each call on to it.
package com.rentanix.adlib.jsoup.nodes;

import com.rentanix.adlib.jsoup.select.c;

import org.jsoup.nodes.Element;

public class e {
	private final Element element;

	public e(Element element) {
		this.element = element;
	}

	/** First element named tag under root (root included), or null. */
	public e a(String tag, e root) {
		Element found = root.element.getElementsByTag(tag).first();
		return found == null ? null : new e(found);
	}

	/** Elements matching the CSS query. */
	public c a(String cssQuery) {
		return new c(element.select(cssQuery));
	}

	/** The document's head. */
	public e b() {
		return new e(element.ownerDocument().head());
	}

	/** Appends the HTML inside this element. */
	public e b(String html) {
		element.append(html);
		return this;
	}

	/** The outer HTML. */
	public String j() {
		return element.outerHtml();
	}
}
