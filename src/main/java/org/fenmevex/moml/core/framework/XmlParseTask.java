/*
 * Runs one page parse as a Runnable, given a ready XMLReader and an input stream. Any exception
 * from parsing is logged and reported with the page URL and message. For on-the-fly requests the
 * container is then closed through a main-thread post. The input stream is closed in every case.
 */
package org.fenmevex.moml.core.framework;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;

import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Parses a page on its own thread with the parser MOMLRequestUI set up; the content handler
 * fills the container at the end of the document. A page that does not parse is reported, and
 * a container made for the request is closed again on the main thread.
 */
public final class XmlParseTask implements Runnable {
	private XMLReader parser;
	private InputStream input;
	private MOMLContext context;
	private String url;
	private boolean requestedOnTheFly;
	private MOMLUIContainer container;

	public XmlParseTask(XMLReader parser, InputStream input, MOMLContext context, String url,
			boolean requestedOnTheFly, MOMLUIContainer container) {
		this.parser = parser;
		this.input = input;
		this.context = context;
		this.url = url;
		this.requestedOnTheFly = requestedOnTheFly;
		this.container = container;
	}

	@Override
	public void run() {
		try {
			// The content handler set on the parser does all the filling, so nothing else runs
			// here on success.
			parser.parse(new InputSource(input));
		} catch (Exception e) {
			e.printStackTrace();
			MOMLError.report(context, "xml.parse", url + ": " + e.getMessage());
			// Containers not made on the fly stay open after a failed parse.
			if (requestedOnTheFly) {
				// Posted to the main looper because this runs on a parse thread and the container
				// is a UI object.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						container.close();
					}
				});
			}
		} finally {
			try {
				if (input != null) {
					// Closed on every path; a failing close is ignored.
					input.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
