/*
 * Copies cookies from java.net connections into Android's WebView cookie store. put first lets the
 * standard CookieManager store the headers with its default in-memory store and policy. It then
 * passes each non-empty Set-Cookie or Set-Cookie2 value to the webkit manager, under the full
 * request URI.
 */
package org.fenmevex.moml.core.framework;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.fenmevex.moml.framework.pub.core.MOMLContext;

/**
 * The process-wide cookie handler installed by CookieHelper. Cookies that HTTP connections
 * receive are kept here as usual and also handed to the web view's cookie manager, so web views
 * and CookieHelper.applyCookies send them too. The jar is shared by every context; the one it
 * is created for is not needed.
 */
public final class CookieJar extends CookieManager
{
	public CookieJar(MOMLContext momlContext)
	{
		super();
	}
	
	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException
	{
		super.put(uri, responseHeaders);
		
		if (uri == null || responseHeaders == null)
			return;
		
		android.webkit.CookieManager webkitCookies = android.webkit.CookieManager.getInstance();
		String url = uri.toString();
		
		for (Map.Entry<String, List<String>> header : responseHeaders.entrySet())
		{
			String name = header.getKey();
			
			// HttpURLConnection's header map uses a null key for the status line, so that entry is
			// skipped here.
			if (name == null || header.getValue() == null)
				continue;
			
			// Header names are matched without regard to case, because HTTP header names are
			// case-insensitive.
			if (name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Set-Cookie2"))
			{
				for (String value : header.getValue())
				{
					// Each value is passed whole, with its attributes, so the webkit manager
					// applies its own domain, path and expiry handling.
					if (value != null && value.length() > 0)
						webkitCookies.setCookie(url, value);
				}
			}
		}
	}
}
