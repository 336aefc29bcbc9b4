/*
 * Stateless static helpers shared across the framework. They cover lenient text-to-number and
 * boolean parsing that falls back to defaults instead of throwing, option and list splitting,
 * script string escaping, fitting an image's proportions into a box, and MOML resource path
 * handling. The path methods rest on two private steps: schemeEnd finds a leading URI scheme, and
 * rootLength extends it over a "//host" part, so folder, parent, resolve and normalize steps never
 * cut into a scheme or host. resolvePath and combinePath chain resolveUrl with normalizePath.
 * runOffMainThread blocks its caller until a worker thread ends.
 */
package org.fenmevex.moml.framework.util;

import android.graphics.Rect;
import android.view.View;
import android.view.animation.Interpolator;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fenmevex.moml.core.framework.InterpolatorNames;
import org.fenmevex.moml.core.framework.PathType;
import org.fenmevex.moml.core.framework.ResultProvider;
import org.fenmevex.moml.framework.pub.util.MOMLColor;

/**
 * String, path and thread helpers shared by the framework.
 *
 * Paths are MOML resource paths: "embed:/dir/file.xml" (packaged assets), "storage:dir/file"
 * (application data), "http://host/dir/file", or relative paths resolved against a folder. A
 * folder path ends with '/' (or is only a scheme such as "embed:").
 */
public final class MOMLMisc {
	/**
	 * Matches a scheme only at the very start: a letter, then letters, digits, '+', '.' or '-',
	 * then ':'. So "embed:", "storage:" and "http:" count, but "img/a:b.png" does not, because '/'
	 * cannot be part of a scheme.
	 */
	private static final Pattern scheme = Pattern.compile("^[A-Za-z][A-Za-z0-9+.\\-]*:");

	/** Longest cache file name encodeForFileName gives before it shortens with a digest. */
	private static final int MAX_FILE_NAME = 200;

	/**
	 * Upper-case hex digits indexed by a 4-bit value, used for %XX escapes and for the digest
	 * text.
	 */
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private MOMLMisc() {
	}

	//----------------------- strings -----------------------

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	/** head followed by tail; a null side counts as empty. */
	public static String appendString(String head, String tail) {
		return (head != null ? head : "") + (tail != null ? tail : "");
	}

	/** "Text" gives "text". */
	public static String lowerFirstChar(String value) {
		if (isEmpty(value))
			return value;
		return Character.toLowerCase(value.charAt(0)) + value.substring(1);
	}

	/** "text" gives "Text". */
	public static String upperFirstChar(String value) {
		if (isEmpty(value))
			return value;
		return Character.toUpperCase(value.charAt(0)) + value.substring(1);
	}

	/** Exact, case-sensitive comparison of two names; null matches nothing. */
	public static boolean isSameName(String name1, String name2) {
		return name1 != null && name1.equals(name2);
	}

	/** Null-safe, case-sensitive comparison: two nulls are equal, null and a text are not. */
	public static boolean isEqual(String value1, String value2) {
		return value1 == null ? value2 == null : value1.equals(value2);
	}

	/** Whether part occurs anywhere in text, as a plain substring; null matches nothing. */
	public static boolean containsText(String text, String part) {
		return text != null && part != null && text.indexOf(part) >= 0;
	}

	/**
	 * The easing curve named name (see InterpolatorNames) at input, from 0 to 1; the input itself
	 * for "linear", null and names of no curve.
	 */
	public static float interpolate(float input, String name) {
		Interpolator curve = InterpolatorNames.find(name);
		return curve != null ? curve.getInterpolation(input) : input;
	}

	/**
	 * The value as text to put between single quotes in a script: backslash, quote, CR, LF and
	 * tab are escaped. Null gives "".
	 */
	public static String escapeScriptValue(Object value) {
		if (value == null)
			return "";
		// Backslashes are doubled first; done later, this step would also double the backslashes
		// the other replacements add. Example: a'b gives a\'b.
		String ret = value.toString().replace("\\", "\\\\");
		ret = ret.replace("\r", "\\r");
		ret = ret.replace("\t", "\\t");
		ret = ret.replace("\n", "\\n");
		ret = ret.replace("'", "\\'");
		return ret;
	}

	/**
	 * True for a script result that means yes: "true" in any case, or a number other than 0.
	 */
	public static boolean isTrue(String value) {
		return parseBoolean(value, false);
	}

	/**
	 * "true"/"false" in any case, or a number (0 is false); anything else, null and "" give
	 * defaultValue.
	 */
	public static boolean parseBoolean(String value, boolean defaultValue) {
		if (value == null)
			return defaultValue;
		String s = value.trim();
		// The text is trimmed first, so " TRUE " is true. Any number Double.parseDouble accepts
		// counts: "2.5" gives true and "0.0" false, while "yes" or "20px" give the default.
		if (s.equalsIgnoreCase("true"))
			return true;
		if (s.equalsIgnoreCase("false"))
			return false;
		try {
			return Double.parseDouble(s) != 0;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static String toBooleanString(boolean value) {
		return value ? "true" : "false";
	}

	/** Same as parseBoolean(value, false). */
	public static boolean parseBoolean(String value) {
		return parseBoolean(value, false);
	}

	/** Same as parseBoolean(value, defaultValue). */
	public static boolean toBoolean(String value, boolean defaultValue) {
		return parseBoolean(value, defaultValue);
	}

	/**
	 * An attribute value in its usual spelling: trimmed, and "true"/"false" in lower case; other
	 * values such as "auto" stay as they are. Null gives null.
	 */
	public static String normalizeValue(String value) {
		if (value == null)
			return null;
		String s = value.trim();
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
			return s.toLowerCase(java.util.Locale.US);
		return s;
	}

	/** The number in the text, or 0 when there is none. */
	public static double toDouble(String value) {
		if (value == null)
			return 0;
		try {
			// The whole trimmed text must be a number, so "20px" gives 0 while "1e3" gives 1000.
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The number in the text without its fraction ("20.7" gives 20), or 0 when there is none. */
	public static int toInt(String value) {
		// The cast truncates toward zero ("-20.7" gives -20). Under Java's narrowing rule, values
		// beyond the int range are clamped to Integer.MIN_VALUE or MAX_VALUE.
		return (int) toDouble(value);
	}

	/** The number in the text, or 0 when there is none. */
	public static float toFloat(String value) {
		return (float) toDouble(value);
	}

	/**
	 * The items of a comma-separated list, trimmed: "a.ttf, serif" gives "a.ttf" and "serif".
	 * Null gives no items.
	 */
	public static String[] splitValues(String value) {
		if (value == null)
			return new String[0];
		// split drops trailing empty items, so "a,b," gives two items, but inner empty items stay:
		// "a,,b" gives a, "" and b.
		String[] parts = value.split(",");
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		return parts;
	}

	/** The number in the text cut to a whole number, or 0 when there is none: "12.7" gives 12. */
	public static int parseInt(String value) {
		// Same truncation and clamping as toInt.
		return (int) toDouble(value);
	}

	/** The number in the text, or 0 when there is none. */
	public static float parseFloat(String value) {
		return (float) toDouble(value);
	}

	/** Whether the text holds anything but white space; null holds nothing. */
	public static boolean hasText(String value) {
		return value != null && value.trim().length() > 0;
	}

	/** Same as isSameName: exact comparison, null matches nothing. */
	public static boolean textEquals(String value1, String value2) {
		return isSameName(value1, value2);
	}

	/**
	 * Splits a margin value into left, top, right and bottom; see splitPaddings.
	 */
	public static String[] splitMargins(String value) {
		return splitEdges(value);
	}

	/**
	 * Splits a padding value into left, top, right and bottom. "a" gives a for all four edges,
	 * "a,b" gives a left and right and b top and bottom, "l,t,r,b" gives each edge. Other forms,
	 * empty items, null and "" give null.
	 */
	public static String[] splitPaddings(String value) {
		return splitEdges(value);
	}

	private static String[] splitEdges(String value) {
		if (isEmpty(value))
			return null;
		// The limit -1 keeps trailing empty items, so "1,2," is three items, one of them empty. It
		// is therefore refused below rather than read as "1,2".
		String[] parts = value.split(",", -1);
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
			if (parts[i].length() == 0)
				return null;
		}
		// Three items match no case and give null, as do five or more. Example: "4,8" gives 4, 8,
		// 4, 8.
		switch (parts.length) {
		case 1:
			return new String[] { parts[0], parts[0], parts[0], parts[0] };
		case 2:
			return new String[] { parts[0], parts[1], parts[0], parts[1] };
		case 4:
			return parts;
		default:
			return null;
		}
	}

	/** Tells whether the two names are the same, in any case; null matches nothing. */
	public static boolean isSameNameIgnoringCase(String name1, String name2) {
		return name1 != null && name1.equalsIgnoreCase(name2);
	}

	/**
	 * Tells whether the option list holds the option: options are separated by '|', ',' or
	 * spaces, as in "autoPlay|loop", and compared exactly. Null or empty lists hold none.
	 */
	public static boolean containsOption(String options, String option) {
		if (isEmpty(options) || isEmpty(option))
			return false;
		// Runs of '|', ',' and white space split the list. A leading separator yields an empty
		// first item, which never equals the non-empty option.
		String[] parts = options.split("[|,\\s]+");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].equals(option))
				return true;
		}
		return false;
	}

	/**
	 * Same as containsOption: whether a value such as "left|vCenter" holds the token;
	 * "numberPassword" does not hold "number".
	 */
	public static boolean containsToken(String options, String option) {
		return containsOption(options, option);
	}

	/** Same as containsOption. */
	public static boolean containsValue(String options, String option) {
		return containsOption(options, option);
	}

	/**
	 * Undoes escapeScriptValue: "\\n", "\\r" and "\\t" become the control characters, and a
	 * backslash before any other character leaves that character. Null gives "".
	 */
	public static String unescapeScriptValue(String value) {
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// A plain character, or a backslash that ends the text, is copied as it is.
			if (c != '\\' || i + 1 == value.length()) {
				sb.append(c);
				continue;
			}
			c = value.charAt(++i);
			// Only n, r and t become control characters. A backslash before a quote gives the
			// quote, and two backslashes give one, which reverses escapeScriptValue.
			sb.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c);
		}
		return sb.toString();
	}

	//----------------------- views -----------------------

	/**
	 * Whether the view is on screen: attached to a window, and it and every parent visible.
	 */
	public static boolean isControlVisible(View view) {
		return view != null && view.isShown();
	}

	/**
	 * The largest rectangle of the image's proportions (width x height) that fits in the box,
	 * centred in it: a 200x100 image in the box 0,0,100,100 gives 0,25,100,75.
	 */
	public static Rect fitCenterRect(int width, int height, int left, int top, int right, int bottom) {
		Rect rect = fitTopRect(width, height, left, top, right, bottom);
		// Moves the top-aligned rectangle down by half the unused height: 25 for a 200x100 image
		// in a 100x100 box.
		rect.offset(0, ((bottom - top) - rect.height()) / 2);
		return rect;
	}

	/**
	 * The largest rectangle of the image's proportions (width x height) that fits in the box,
	 * centred across and at the box's top: a 200x100 image in the box 0,0,100,100 gives
	 * 0,0,100,50. An image without size fills the box.
	 */
	public static Rect fitTopRect(int width, int height, int left, int top, int right, int bottom) {
		int boxWidth = right - left;
		int boxHeight = bottom - top;
		// A width or height of 0 or less gives no ratio, so the whole box is returned.
		if (width <= 0 || height <= 0) {
			return new Rect(left, top, right, bottom);
		}
		int w = boxWidth;
		// This is the height at the full box width; the long product keeps the multiplication from
		// overflowing int before the division. Example: a 100x200 image in a 100x100 box gives h =
		// 200, which is too tall, so the next step sets h = 100 and w = 50.
		int h = (int) ((long) height * boxWidth / width);
		if (h > boxHeight) {
			h = boxHeight;
			w = (int) ((long) width * boxHeight / height);
		}
		// Centred across the box: in that example x = left + 25.
		int x = left + (boxWidth - w) / 2;
		return new Rect(x, top, x + w, top + h);
	}

	//----------------------- paths -----------------------

	/**
	 * Tells whether the path is of the given kind. HTTP and HTTPS compare the scheme in any case;
	 * EMBED and STORAGE need "embed:" and "storage:". NONE is any path without a scheme, and
	 * BASEURL a non-empty one that is neither inline XML (starting with '<') nor a colour, to be
	 * resolved against the base url. Null is of no kind.
	 */
	public static boolean isPathType(PathType type, String path) {
		if (type == null || path == null)
			return false;
		switch (type) {
		case HTTP:
			return path.regionMatches(true, 0, "http://", 0, 7);
		case HTTPS:
			return path.regionMatches(true, 0, "https://", 0, 8);
		case EMBED:
			return path.startsWith("embed:");
		case STORAGE:
			return path.startsWith("storage:");
		case NONE:
			return schemeEnd(path) < 0;
		case BASEURL:
			// BASEURL also needs no scheme, so an http or embed path is never of this kind.
			return path.length() > 0 && !path.startsWith("<") && schemeEnd(path) < 0 && !MOMLColor.isColor(path);
		default:
			return false;
		}
	}

	/**
	 * The folder part of the path, up to and including its last '/': "embed:/moml/main.xml"
	 * gives "embed:/moml/", "embed:/moml/" stays as it is, "http://host" gives "http://host/",
	 * "storage:a.txt" gives "storage:" and "a.txt" gives "".
	 */
	public static String getDirectoryPath(String path) {
		if (path == null)
			return null;
		// Example "embed:/moml/main.xml": the root is "embed:" and the rest "/moml/main.xml",
		// whose last slash is at 5, giving "embed:/moml/".
		int rootLen = rootLength(path);
		String root = path.substring(0, rootLen);
		String rest = path.substring(rootLen);
		int slash = rest.lastIndexOf('/');
		if (slash >= 0)
			return root + rest.substring(0, slash + 1);
		return root.endsWith(":") ? root : (root.length() > 0 ? root + "/" : "");
	}

	/**
	 * The folder part of the path without the closing '/': "moml/video/a.mp4" gives "moml/video",
	 * "/sdcard/a.png" gives "/sdcard" and "a.mp4" gives "".
	 */
	public static String getDirectory(String path) {
		String dir = getDirectoryPath(path);
		// Only a closing '/' is dropped, so "embed:" stays "embed:" and "" stays "".
		if (dir != null && dir.endsWith("/"))
			return dir.substring(0, dir.length() - 1);
		return dir;
	}

	/**
	 * The folder that holds the named file or folder: "http://host/a/data.xml" gives
	 * "http://host/a/", and "embed:/moml/" gives "embed:/".
	 */
	public static String getParentPath(String path) {
		if (path == null)
			return null;
		int rootLen = rootLength(path);
		String p = path;
		if (p.endsWith("/") && p.length() > rootLen + 1)
			p = p.substring(0, p.length() - 1);
		return getDirectoryPath(p);
	}

	/**
	 * The base url of a document url: its folder, without query or fragment.
	 * "http://host/app/info.xml?v=2" gives "http://host/app/".
	 */
	public static String extractBaseUrl(String url) {
		if (url == null)
			return null;
		String u = url;
		// Cutting at '#' first also drops any '?' that sits inside the fragment.
		int cut = u.indexOf('#');
		if (cut >= 0)
			u = u.substring(0, cut);
		cut = u.indexOf('?');
		if (cut >= 0)
			u = u.substring(0, cut);
		return getDirectoryPath(u);
	}

	/**
	 * Puts path in the folder base. A path with a scheme and inline XML stay as they are; a path
	 * starting with '/' goes under the root of base ("http://host" or "embed:"); any other path
	 * is appended to base, with a '/' added after a base that ends without one. "." and ".."
	 * are kept (see normalizePath). A null or empty base leaves the path as it is; a null path
	 * gives null.
	 */
	public static String resolveUrl(String base, String path) {
		if (path == null)
			return null;
		// Inline XML and paths with their own scheme are already complete, and without a base
		// there is nothing to resolve against.
		if (isEmpty(base) || path.startsWith("<") || schemeEnd(path) >= 0)
			return path;
		if (path.startsWith("/"))
			return base.substring(0, rootLength(base)) + path;
		// A scheme-only base takes the path directly: "storage:" and "a.txt" give "storage:a.txt".
		if (base.endsWith("/") || base.endsWith(":"))
			return base + path;
		// A base without a closing '/' is still treated as a folder: "embed:/moml" and "a.xml"
		// give "embed:/moml/a.xml".
		return base + "/" + path;
	}

	/** Same as resolveUrl: path put in the folder of the base url. */
	public static String appendBaseUrl(String base, String path) {
		return resolveUrl(base, path);
	}

	/**
	 * Resolves path against the folder relativePath like resolveUrl and normalizes the result,
	 * so "embed:/moml/" and "../img/a.png" give "embed:/img/a.png".
	 */
	public static String resolvePath(String relativePath, String path) {
		String resolved = resolveUrl(relativePath, path);
		// Inline XML is not a path and is returned without normalizing. Traced example: resolveUrl
		// gives "embed:/moml/../img/a.png", and normalizePath folds "moml/.." away.
		if (resolved == null || resolved.startsWith("<"))
			return resolved;
		return normalizePath(resolved);
	}

	/**
	 * Like resolvePath; an empty path stays empty instead of becoming the folder.
	 */
	public static String combinePath(String relativePath, String path) {
		// Without this check an empty path would come back as the folder, since resolveUrl returns
		// base plus "" for it.
		if (isEmpty(path))
			return path;
		return resolvePath(relativePath, path);
	}

	/** Same as combinePath: path resolved against the folder relativePath. */
	public static String concatPath(String relativePath, String path) {
		return combinePath(relativePath, path);
	}

	/**
	 * Joins a local folder and a path with exactly one '/' between them: "/data/res/" and
	 * "/img/a.png" give "/data/res/img/a.png".
	 */
	public static String joinPath(String dir, String path) {
		if (isEmpty(dir))
			return path;
		if (isEmpty(path))
			return dir;
		boolean dirSlash = dir.endsWith("/");
		boolean pathSlash = path.startsWith("/");
		// When both sides have a '/', one is dropped: "/data/res/" and "/img" give
		// "/data/res/img".
		if (dirSlash && pathSlash)
			return dir + path.substring(1);
		if (dirSlash || pathSlash)
			return dir + path;
		return dir + "/" + path;
	}

	/**
	 * Removes "." and empty segments and folds ".." into the segment before it, keeping the
	 * scheme and host: "http://host/a/b/../c.xml" gives "http://host/a/c.xml". ".." above the
	 * root of an absolute path is dropped; in a relative path it is kept.
	 */
	public static String normalizePath(String path) {
		if (path == null)
			return null;
		int rootLen = rootLength(path);
		String root = path.substring(0, rootLen);
		String rest = path.substring(rootLen);
		// A rest starting with '/' is absolute, and ".." can then never climb above it.
		boolean absolute = rest.startsWith("/");
		// A path that names a folder keeps its closing '/' after normalizing, including one ending
		// in "." or "..".
		boolean folder = rest.endsWith("/") || rest.endsWith("/.") || rest.endsWith("/..")
				|| rest.equals(".") || rest.equals("..");

		ArrayList segments = new ArrayList();
		// Empty parts from doubled or leading slashes are skipped in the loop, so "a//b" gives
		// "a/b".
		String[] parts = rest.split("/");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			if (part.length() == 0 || part.equals("."))
				continue;
			if (part.equals("..")) {
				int last = segments.size() - 1;
				// ".." removes the last kept segment unless that segment is itself a leading "..";
				// then the ".." is kept in a relative path and dropped in an absolute one.
				// Example: "../a/../../b" gives "../../b", and "/../a" gives "/a".
				if (last >= 0 && !segments.get(last).equals(".."))
					segments.remove(last);
				else if (!absolute)
					segments.add(part);
				continue;
			}
			segments.add(part);
		}

		StringBuilder sb = new StringBuilder(root);
		if (absolute)
			sb.append('/');
		for (int i = 0; i < segments.size(); i++) {
			if (i > 0)
				sb.append('/');
			sb.append(segments.get(i));
		}
		if (folder && segments.size() > 0)
			sb.append('/');
		return sb.toString();
	}

	/**
	 * A file name that stands for the path or url: letters, digits, '-', '_' and '.' are kept
	 * and every other byte of its UTF-8 form is written as %XX, so different paths give
	 * different names. Names longer than 200 characters are cut and end with the SHA-1 of the
	 * whole path.
	 */
	public static String encodeForFileName(String path) {
		if (path == null)
			return null;
		byte[] bytes;
		try {
			// Each non-ASCII character becomes several bytes in UTF-8 and so several %XX escapes,
			// for example é gives two. The platform default charset is used only as a fallback.
			bytes = path.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = path.getBytes();
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xff turns the signed byte into 0..255, so HEX[c >> 4] and HEX[c & 15]
			// stay in range. A space, 32, gives %20.
			int c = bytes[i] & 0xff;
			boolean plain = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || (c == '.' && i > 0);
			if (plain) {
				sb.append((char) c);
			} else {
				sb.append('%').append(HEX[c >> 4]).append(HEX[c & 15]);
			}
		}

		// A SHA-1 digest is 20 bytes, or 40 hex characters. The text is cut to 200 - 40 - 1 = 159
		// characters, and '_' plus the digest bring it back to exactly 200. The digest covers the
		// whole path, so long paths that share their first 159 characters still get different
		// names.
		if (sb.length() > MAX_FILE_NAME) {
			String digest = sha1(bytes);
			sb.setLength(MAX_FILE_NAME - digest.length() - 1);
			sb.append('_').append(digest);
		}
		return sb.toString();
	}

	private static String sha1(byte[] data) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(data);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < hash.length; i++)
				sb.append(HEX[(hash[i] >> 4) & 15]).append(HEX[hash[i] & 15]);
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The name of the file with its extension: "embed:/img/a.png" gives "a.png". */
	public static String getFileName(String path) {
		if (path == null)
			return null;
		String p = path;
		int cut = p.indexOf('?');
		// A query is cut only from paths with a scheme, so a local name containing '?' stays
		// whole.
		if (cut >= 0 && schemeEnd(p) >= 0)
			p = p.substring(0, cut);
		// The name starts after the last '/' or, as in "storage:a.txt", after the scheme's ':'.
		// With neither, -1 + 1 keeps the whole text.
		return p.substring(Math.max(p.lastIndexOf('/'), p.indexOf(':')) + 1);
	}

	/** The name of the file without its extension: "embed:/img/a.png" gives "a". */
	public static String getBaseName(String path) {
		String name = getFileName(path);
		if (name == null)
			return null;
		int dot = name.lastIndexOf('.');
		// The test dot > 0 keeps a name starting with '.', such as ".nomedia", whole instead of
		// leaving it empty.
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * The extension of the file without the dot: "embed:/img/a.png" gives "png"; a name without
	 * one gives "".
	 */
	public static String getFileExtension(String path) {
		String name = getFileName(path);
		if (name == null)
			return "";
		int dot = name.lastIndexOf('.');
		// By the same rule ".nomedia" has no extension, and "a.tar.gz" gives "gz".
		return dot > 0 ? name.substring(dot + 1) : "";
	}

	/** Same as getFileExtension. */
	public static String getExtension(String path) {
		return getFileExtension(path);
	}

	/**
	 * The file system path of a file: URL, decoded: "file:///sdcard/a%20b.txt" gives
	 * "/sdcard/a b.txt"; null for another scheme.
	 */
	public static String fileUrlToPath(String url) {
		if (url == null || !url.startsWith("file:"))
			return null;
		return android.net.Uri.parse(url).getPath();
	}

	/** Whether two names are the same without regard to case (MIME types); null matches null. */
	public static boolean isMatch(String value1, String value2) {
		return value1 == null ? value2 == null : value1.equalsIgnoreCase(value2);
	}

	/** Whether a value holds more than blanks. */
	public static boolean isValid(String value) {
		return value != null && value.trim().length() > 0;
	}

	/** The items of a list separated by ',' or ';', trimmed; empty items are left out. */
	public static String[] splitItems(String list) {
		ArrayList items = new ArrayList();
		if (list != null) {
			// Both ',' and ';' separate, and blank items are dropped: "a; ;b," gives a and b.
			String[] parts = list.split("[,;]");
			for (int i = 0; i < parts.length; i++) {
				String item = parts[i].trim();
				if (item.length() > 0)
					items.add(item);
			}
		}
		return (String[]) items.toArray(new String[items.size()]);
	}

	/** Index of the ':' ending the scheme of the path, or -1 when it has none. */
	private static int schemeEnd(String path) {
		Matcher m = scheme.matcher(path);
		// m.end() is just past the ':', so end - 1 is its index: 5 for "embed:/a".
		return m.find() ? m.end() - 1 : -1;
	}

	/**
	 * Length of the part no folder step may remove: "http://host" of "http://host/a", "embed:" of
	 * "embed:/a", nothing for a path without a scheme.
	 */
	private static int rootLength(String path) {
		int colon = schemeEnd(path);
		if (colon < 0)
			return 0;
		if (path.startsWith("//", colon + 1)) {
			int slash = path.indexOf('/', colon + 3);
			return slash < 0 ? path.length() : slash;
		}
		return colon + 1;
	}

	//----------------------- threads -----------------------

	/**
	 * Runs the task on a new thread and waits for it, so work that must not run on the UI
	 * thread (network access) can be called from there. Returns the task's value, or null when it
	 * threw.
	 */
	public static Object runOffMainThread(final ResultProvider task) {
		// A one-element array carries the result out of the anonymous Runnable, which can only
		// capture final locals. join makes the worker's write visible to this thread.
		final Object[] result = new Object[1];
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					result[0] = task.get();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}, "offMainThread");
		worker.start();

		boolean interrupted = false;
		// join is retried until the worker ends, even if this thread is interrupted. The interrupt
		// flag is set again afterwards so callers still see it.
		while (true) {
			try {
				worker.join();
				break;
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted)
			Thread.currentThread().interrupt();
		return result[0];
	}
}
