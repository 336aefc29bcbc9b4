// Stand-in for the ad SDK's bundled jsoup (parser settings e): hands on to org.jsoup's
// Parser; b() is the HTML parser.
package com.rentanix.adlib.jsoup.parser;

import org.jsoup.parser.Parser;

public class e {
	final Parser parser;

	private e(Parser parser) {
		this.parser = parser;
	}

	public static e b() {
		return new e(Parser.htmlParser());
	}
}
