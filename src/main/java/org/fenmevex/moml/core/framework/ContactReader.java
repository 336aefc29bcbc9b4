/*
 * Builds the XML in one pass over a single query of the contacts Data table, limited to phone and
 * e-mail rows and ordered by contact id. Because one contact's rows come together, the loop opens
 * a CONTACT element whenever the id changes, closes the previous one, and closes the last one
 * after the loop. The cursor is closed in finally on every path.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

/**
 * Reads the phone's contacts for contact.getXmlData. The condition is a part of the name to look
 * for ("" or null for every contact). The result lists the contacts by id with their phone
 * numbers and e-mail addresses:
 * <pre>
 * &lt;CONTACTS&gt;&lt;CONTACT id="3" name="Kim"&gt;&lt;PHONE type="mobile" value="010-1234"/&gt;
 * &lt;EMAIL type="work" value="kim@example.com"/&gt;&lt;/CONTACT&gt;&lt;/CONTACTS&gt;
 * </pre>
 * type is home, mobile, work or other. Without access to the contacts the result is "".
 */
public final class ContactReader {
	/**
	 * Column order matters: the loop reads id, name, mime type, value and type by index 0 to 4.
	 */
	private static final String[] PROJECTION = { Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1, Data.DATA2 };

	private final Context context;

	public ContactReader(Context context) {
		this.context = context;
	}

	public String query(String condition) {
		String selection = Data.MIMETYPE + " IN (?, ?)";
		String[] args = { Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE };
		// The condition is bound as a query argument inside % wildcards, so "im" matches "Kim"; a
		// % or _ typed in the condition acts as a LIKE wildcard too.
		if (condition != null && condition.length() > 0) {
			selection += " AND " + Data.DISPLAY_NAME + " LIKE ?";
			args = new String[] { args[0], args[1], "%" + condition + "%" };
		}

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Data.CONTENT_URI, PROJECTION, selection, args,
					Data.CONTACT_ID + ", " + Data.MIMETYPE + " DESC");
			if (cursor == null) {
				return "";
			}
			StringBuilder xml = new StringBuilder("<CONTACTS>");
			// -1 means that no CONTACT element is open yet.
			long contactId = -1;
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				if (id != contactId) {
					if (contactId != -1) {
						xml.append("</CONTACT>");
					}
					contactId = id;
					xml.append("<CONTACT id=\"").append(id).append("\" name=\"")
							.append(encode(cursor.getString(1))).append("\">");
				}
				boolean phone = Phone.CONTENT_ITEM_TYPE.equals(cursor.getString(2));
				xml.append(phone ? "<PHONE" : "<EMAIL").append(" type=\"")
						.append(typeName(phone, cursor.isNull(4) ? 0 : cursor.getInt(4))).append("\" value=\"")
						.append(encode(cursor.getString(3))).append("\"/>");
			}
			if (contactId != -1) {
				xml.append("</CONTACT>");
			}
			// With no matching rows, the result is <CONTACTS></CONTACTS>, not "".
			return xml.append("</CONTACTS>").toString();
		} catch (SecurityException e) {
			Log2.warn("MOML", "contacts not readable: " + e.getMessage());
			return "";
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private static String typeName(boolean phone, int type) {
		if (phone) {
			switch (type) {
			case Phone.TYPE_HOME:
				return "home";
			case Phone.TYPE_MOBILE:
				return "mobile";
			case Phone.TYPE_WORK:
				return "work";
			default:
				return "other";
			}
		}
		switch (type) {
		case Email.TYPE_HOME:
			return "home";
		case Email.TYPE_MOBILE:
			return "mobile";
		case Email.TYPE_WORK:
			return "work";
		default:
			return "other";
		}
	}

	private static String encode(String value) {
		// htmlEncode escapes quotes, ampersands and angle brackets, so names and values fit inside
		// the double-quoted attributes; null gives "".
		return value != null ? TextUtils.htmlEncode(value) : "";
	}
}
