/*
 * Base class for each launch type. A subclass supplies the intent to start. When the started
 * activity returns, onActivityResult builds a parameter list through createOnCmpleteParameters and
 * dispatches it as an onComplete event on the given object. The list is a flat sequence of key and
 * value pairs that begins with "type" and the exec type; subclasses may append "path" followed by
 * a storage path. Static helpers turn a content or document Uri into a file-system path by
 * querying the _data column.
 */
package org.fenmevex.moml.framework.pub.object.appLauncher;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.util.ArrayList;

import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.core.framework.LayoutValueResolver;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLContextManager;

public abstract class Exec {

	private String execType = null;
	protected MOMLContext momlContext = null;

	private static String typeKey = "type";
	protected static String pathKey = "path";
	private static String eventName = "onComplete";
	
	public Exec(MOMLContext momlContext, String type) {
		this.momlContext = momlContext;
		this.execType = type;
	}

	/**
	 * Reads the _data column of the first matching row; the result is null when the resolver
	 * returns no cursor or no rows. The cursor is closed in finally, even if the query or the read
	 * throws.
	 */
	public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {

		Cursor cursor = null;
		final String column = "_data";
		final String[] projection = {
				column
		};

		try {
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
					null);
			if (cursor == null) {
				return null;
			} else if (cursor.moveToFirst()) {
				final int column_index = cursor.getColumnIndexOrThrow(column);
				return cursor.getString(column_index);
			} else {
				return null;
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * On KitKat and later, a document URI is handled by its authority. An external-storage id such
	 * as "primary:DCIM/a.jpg" maps to the external storage directory plus "/DCIM/a.jpg", while
	 * other volumes give null. A downloads id is appended as a number to the public downloads URI.
	 * A media id such as "image:42" queries the images table with _id=42. Other URIs are matched
	 * by scheme: content: goes through _data, except for the photos authority, which returns the
	 * last path segment; file: returns the path; anything else gives null.
	 */
	private static String getPathFromUri(Context context, Uri uri) {
		Uri contentUri = null;
		String filePath = null;
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && LayoutValueResolver.isDocumentUri(uri)) {
			if (isExternalStorageDocument(uri)) {
				final String docId = LayoutValueResolver.getDocumentId(uri);
				final String[] split = docId.split(":");
				final String type = split[0];

				if ("primary".equalsIgnoreCase(type)) {
					filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			}
			else if (isDownloadsDocument(uri)) {

				final String id = LayoutValueResolver.getDocumentId(uri);
				try {
					Uri uri1 = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
					filePath = getDataColumn(context, uri1, null, null);
				} catch (NumberFormatException e) {
					// A document id that is not numeric is not resolved here; filePath stays null.
					filePath = null;
				}
			}
			else if (isMediaDocument(uri)) {
				final String docId = LayoutValueResolver.getDocumentId(uri);
				final String[] split = docId.split(":");
				final String type = split[0];
				if ("image".equals(type)) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				}
				else if ("video".equals(type)) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				}
				else if ("audio".equals(type)) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}

				final String selection = "_id=?";
				final String[] selectionArgs = new String[] {
						split[1]
				};
				filePath = getDataColumn(context, contentUri, selection, selectionArgs);
			}
		} else {
			if ("content".equalsIgnoreCase(uri.getScheme())) {

				if (isGooglePhotosUri(uri)) {
					filePath = uri.getLastPathSegment();
				}else {
					filePath = getDataColumn(context, uri, null, null);
				}

			} else if ("file".equalsIgnoreCase(uri.getScheme())) {
				filePath = uri.getPath();
			}
		}

		return filePath;
	}

	/**
	 * The activity bound to the context's view serves as the Context for the resolver queries.
	 */
	public static String getRealPathFromURI(MOMLContext momlContext, Uri contentUri) {
		Activity activity = MOMLContextManager.getInstance().getActivity(momlContext.getMomlView());
		return getPathFromUri(activity,contentUri);
	}

	public static boolean isDownloadsDocument(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	public static boolean isExternalStorageDocument(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	public static boolean isGooglePhotosUri(Uri uri) {
		return "com.google.android.apps.photos.content".equals(uri.getAuthority());
	}

	public static boolean isMediaDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

	public abstract Intent getIntent();

	public Uri getOutputUrl(MOMLContext momlContext) {
		return null;
	}

	/**
	 * Returns ["type", execType]; each overriding subclass calls this first and then appends its
	 * own pairs.
	 */
	public ArrayList createOnCmpleteParameters(DeviceBase object, int requestCode,	int resultCode, Intent returnedIntent)
	{
		ArrayList params = new ArrayList();
		params.add(typeKey);
		params.add(execType);
		return params;
	}
	
	public String getType() {
		return execType;
	}

	/**
	 * ActivityResultを受け取る
	 * @param momlContext MOMLコンテキスト
	 * @param object  イベント通知先オブジェクト
	 * @param requestCode  リクエストコード：startActivityForResultで指定した値が入る
	 * @param resultCode  結果コード：起動先で返された状態を表す値が入る
	 * @param returnedIntent  取得結果を格納したインテント：起動先から返されたデータが入る
	 */
	public void onActivityResult(MOMLContext momlContext, DeviceBase object, int requestCode,	int resultCode, Intent returnedIntent) {

		// Every subclass reports under the same event name, and listeners tell the launch types
		// apart by the "type" value.
		ArrayList params = this.createOnCmpleteParameters(object, requestCode, resultCode, returnedIntent);
		object.dispatchEvent(eventName, params);
	}
}
