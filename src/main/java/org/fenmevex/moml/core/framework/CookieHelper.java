package org.fenmevex.moml.core.framework;

import android.webkit.CookieSyncManager;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.fenmevex.moml.framework.pub.core.MOMLContext;

/**
 * Installs a process wide cookie handler and keeps the webkit CookieManager in sync with it.
 */
public final class CookieHelper {
// Members
private static CookieHelper instance = null;

private CookieManager cookieManager = null;

/**
 * Drops everything from the first "?", e.g. "a/b?x=1" gives "a/b".
 */
public static String stripQuery(final String url) {
  final int offset = url.indexOf('?');
  String r;
  if (offset != -1) {
    r = url.substring(0, offset);
  }
  else {
    r = url;
  }
  return r;
}

private static String extractCookiePart(final String str, final CookiePart part) {
  String output;
  if (part == CookiePart.NAME) {
    final int e = str.indexOf('=');
    if (e == -1) {
      output = str;
    }
    else {
      output = str.substring(0, e);
    }
  }
  else { // VALUE
    final int s = str.indexOf('=');
    if (s == -1) {
      output = "";
    }
    else {
      output = str.substring(s + 1, str.length());
    }
  }
  // A part without "=" is all name with an empty value, e.g. " sid " gives name "sid" and value
  // "".
  return output.trim();
}

// Constructors

private CookieHelper(final MOMLContext momlContext) {
  this.cookieManager = new CookieJar(momlContext);
  this.cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
  CookieHandler.setDefault(this.cookieManager);
  CookieSyncManager.createInstance(momlContext.getMomlView().getContext());
  final android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();
  webkitCookieManager.setAcceptCookie(true);
  CookieSyncManager.getInstance().startSync();
}

/**
 * Returns the shared instance, creating it on first use.
 * @param momlContext context used to create the instance.
 * @return Instance of CookieHelper.
 */
public static CookieHelper getInstance(final MOMLContext momlContext) {
  // Not synchronized; the context of the first call is the one kept, later arguments are ignored.
  if (instance == null) {
    instance = new CookieHelper(momlContext);
  }
  return instance;
}

/**
 * Static method to get CookieSyncmanger to stop sync.
 */
public static void stopSync() {
  CookieSyncManager.getInstance().stopSync();
}

/**
 * Sets the webkit cookies stored for the URL on the connection.
 * @param uconn http connection
 * @param u URL to get cookies for.
 * @param requestHeaders entries whose names are left out of the cookie header.
 */
public static void applyCookies(final HttpURLConnection uconn, final String u, final Collection requestHeaders) {
  final String cookies = android.webkit.CookieManager.getInstance().getCookie(u);
  final Map map = parseCookies(cookies);

  if ((map == null) || (map.size() == 0)) {
    return;
  }

  // Expunge ejected headers.
  if (requestHeaders != null) {
    final Iterator i = requestHeaders.iterator();
    while (i.hasNext()) {
      final Map.Entry mapEntry = (Map.Entry) i.next();
      final String name = (String) mapEntry.getKey();
      map.remove(name);
    }
  }

  int j = 0;

  final StringBuffer buf = new StringBuffer();
  final Iterator i = map.entrySet().iterator();
  while (i.hasNext()) {
    // Joins as "a=1; b=2"; HashMap order, not the webkit order, decides the sequence.
    if (j != 0) { // add the cookie break.
      buf.append("; ");
    }
    j++;
    final Map.Entry mapEntry = (Map.Entry) i.next();
    final String name = (String) mapEntry.getKey();
    final String value = (String) mapEntry.getValue();
    buf.append(name + "=" + value);
  }

  // Here cookies is already known to be non-empty, since an empty map returned earlier.
  if ((cookies == null) || (cookies.length() == 0)) {
    return;
  }
  else {
    uconn.setRequestProperty("Cookie", buf.toString());
  }
}

/**
 * Parses the query of a URL into a HashMap of key value pairs.
 * @param qry URL with an optional query part, e.g. page?a=1&b=2 gives a=1 and b=2.
 * @return HashMap with the query parameters split apart, or null when there is no query.
 */
public static HashMap parseQuery(final String qry) {
  if (qry == null) {
    return null;
  }

  if (qry.length() == 0) {
    return null;
  }

  final int offset = qry.indexOf('?');

  HashMap r = null;

  // Without "?" null is returned even if the text holds name=value pairs; pairs without "=" are
  // skipped and a repeated name keeps its last value.
  if (offset != -1) {
    r = new HashMap();
    // Now get all name values.
    final String q = qry.substring(offset + 1);
    final StringTokenizer tk = new StringTokenizer(q, "&");
    while (tk.hasMoreTokens()) {
      final String nv = tk.nextToken();
      final int equal = nv.indexOf('=');
      if (equal != -1) {
        final String n = nv.substring(0, equal);
        final String v = nv.substring(equal + 1);
        r.put(n, v);
      } // End If
    } // End while
  } // End If (offset!=-1)

  return r;
}

/**
 * Asks the CookieSyncManager to sync the cookies now.
 */
public static void syncCookies() {
  CookieSyncManager.getInstance().sync();
}

/**
 * Parses a cookie header value such as "p2=wombat; mm=yumm; short=stout" into a map,
 * using ";" as the separator.
 * @param cookie String Cookie header value.
 * @return Map with data for each cookie.
 */
private static Map parseCookies(final String cookie) {
  if (cookie == null) {
    return null;
  }

  if (cookie.length() == 0) {
    return null;
  }

  final Map r = new HashMap();

  // Split on ";" only, so a value that contains ";" is cut apart; a repeated name keeps its last
  // value.
  final StringTokenizer pairs = new StringTokenizer(cookie, ";");
  while (pairs.hasMoreTokens()) {
    final String nv = pairs.nextToken();
    // now split the name and value.
    final String n = extractCookiePart(nv, CookiePart.NAME);
    final String v = extractCookiePart(nv, CookiePart.VALUE);
    r.put(n, v);
  }
  return r;
}
}
