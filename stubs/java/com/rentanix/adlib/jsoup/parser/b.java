// Stand-in for the ad SDK's bundled jsoup (parse entry b): hands on to org.jsoup.Jsoup.parse.
package com.rentanix.adlib.jsoup.parser;

import org.jsoup.Jsoup;

public class b {

	public com.rentanix.adlib.jsoup.nodes.e a(String html, String baseUri, e settings) {
		return new com.rentanix.adlib.jsoup.nodes.e(Jsoup.parse(html, baseUri, settings.parser));
	}
}
