/*
 * Maps the type to a MediaStore content URI and queries id, display name, path, MIME type and
 * size, newest first. It writes one MEDIA element per row. Text values are HTML-escaped so quotes
 * and angle brackets cannot break the XML, while numbers go in as they are. A null cursor or a
 * SecurityException gives "", and any open cursor is closed on every path.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

/**
 * Lists the phone's media of one type ("image", "audio" or "video") for media.imageList,
 * audioList and videoList, newest first:
 * <pre>
 * &lt;MEDIALIST type="image"&gt;&lt;MEDIA id="7" name="a.jpg" path="/sdcard/DCIM/a.jpg"
 * mimeType="image/jpeg" size="1024"/&gt;&lt;/MEDIALIST&gt;
 * </pre>
 * An unknown type, or media that cannot be read, gives "".
 */
public final class MediaListProvider {
	/**
	 * The column order here is the index order read below: 0 id, 1 name, 2 path, 3 MIME type, 4
	 * size.
	 */
	private static final String[] PROJECTION = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
			MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE };

	private final Context context;

	public MediaListProvider(Context context) {
		this.context = context;
	}

	public String getList(String type) {
		Uri uri;
		// Matching is exact and case-sensitive, so "Image" gives "".
		if ("image".equals(type)) {
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		} else if ("audio".equals(type)) {
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		} else if ("video".equals(type)) {
			uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		} else {
			return "";
		}

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, PROJECTION, null, null,
					MediaStore.MediaColumns.DATE_ADDED + " DESC");
			// A null cursor gives "" rather than an empty list.
			if (cursor == null) {
				return "";
			}
			// By this point the type is one of three fixed words, so it is written without
			// escaping.
			StringBuilder xml = new StringBuilder("<MEDIALIST type=\"").append(type).append("\">");
			while (cursor.moveToNext()) {
				xml.append("<MEDIA id=\"").append(cursor.getLong(0))
						.append("\" name=\"").append(encode(cursor.getString(1)))
						.append("\" path=\"").append(encode(cursor.getString(2)))
						.append("\" mimeType=\"").append(encode(cursor.getString(3)))
						.append("\" size=\"").append(cursor.getLong(4)).append("\"/>");
			}
			return xml.append("</MEDIALIST>").toString();
		} catch (SecurityException e) {
			Log2.warn("MOML", "media not readable: " + e.getMessage());
			return "";
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private static String encode(String value) {
		// Example: Tom & "Jo".jpg becomes Tom &amp; &quot;Jo&quot;.jpg. A null column becomes an
		// empty attribute.
		return value != null ? TextUtils.htmlEncode(value) : "";
	}
}
