/*
 * Stateless static helpers for the app. They cover device and account lookups, network and GPS
 * state, date formatting, a literal string split, JSON field lookup, and image file handling (path
 * lookup, downscale factor, save and delete). Lookups that fail log the error and return "", "0"
 * or -1 instead of throwing.
 */
package com.rennovan.lip.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 공통 유틸
 */
public class Util {

	private static final String TAG = "##Util";

	/** 사진 전송시 긴 변의 최대 크기 */
	private static final int MAX_IMAGE_SIZE = 1024;

	/**
	 * 단말 고유 아이디 (사용자 아이디, AMQP 큐 이름). ANDROID_ID가 없으면 한 번 만든 UUID를 저장해 쓴다.
	 */
	public static String getDeviceUid(Context context) {
		// A missing or empty ANDROID_ID falls back to an id kept in the "device" preferences under
		// "uid".
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0) {
			SharedPreferences pref = context.getSharedPreferences("device", Context.MODE_PRIVATE);
			id = pref.getString("uid", null);
			if (id == null) {
				// A random UUID with its hyphens removed, so 32 hex characters. It is stored at
				// once, so later calls return the same value.
				id = UUID.randomUUID().toString().replace("-", "");
				pref.edit().putString("uid", id).commit();
			}
		}
		return id;
	}

	/**
	 * 네트워크 연결 확인: 연결이 없으면 -1, 있으면 네트워크 종류
	 */
	public static int netCheck(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null ConnectivityManager is treated like having no network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return -1;
		}
		// The result is a ConnectivityManager network type constant; -1 is never one of them.
		return info.getType();
	}

	public static String getVersionCode(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return String.valueOf(pi.versionCode);
		} catch (Exception e) {
			DLog.e(TAG, e.toString());
			// "0" when the package info cannot be read.
			return "0";
		}
	}

	/**
	 * {"obj":{"key":"value"}} 에서 value를 꺼낸다. 없으면 "".
	 */
	public static String jsonParser(String json, String obj, String key) {
		try {
			// Example: json {"obj":{"key":"v"}} with obj "obj" and key "key" gives "v". A missing
			// key gives "" through optString, and a missing obj or bad JSON gives "" through the
			// catch.
			return new JSONObject(json).getJSONObject(obj).optString(key, "");
		} catch (Exception e) {
			DLog.e(TAG, e.toString());
			return "";
		}
	}

	public static String trim(String str) {
		return str == null ? "" : str.trim();
	}

	public static String getCurrentDate(String format) {
		return new SimpleDateFormat(format, Locale.getDefault()).format(new Date());
	}

	/**
	 * 구분자를 정규식이 아닌 문자 그대로 나눈다.
	 */
	public static String[] split(String str, String delim) {
		ArrayList<String> list = new ArrayList<String>();
		int start = 0;
		int idx;
		// The delimiter is matched as plain text with indexOf, and each match moves start past it.
		// Example: split("a||b|", "|") gives ["a", "", "b", ""].
		while ((idx = str.indexOf(delim, start)) >= 0) {
			list.add(str.substring(start, idx));
			start = idx + delim.length();
		}
		// The piece after the last delimiter is always added, so trailing empty pieces are kept,
		// unlike String.split.
		list.add(str.substring(start));
		return list.toArray(new String[0]);
	}

	public static String getEmail(Context context) {
		try {
			for (Account account : AccountManager.get(context).getAccounts()) {
				// Returns the first account whose name contains "@", in the order AccountManager
				// lists them.
				if (account.name.contains("@")) {
					return account.name;
				}
			}
		} catch (SecurityException e) {
			DLog.e(TAG, e.toString());
		}
		return "";
	}

	public static String getTelNum(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// trim turns a null number into "".
			return trim(tm.getLine1Number());
		} catch (SecurityException e) {
			DLog.e(TAG, e.toString());
			return "";
		}
	}

	public static String getLanguage(Context context) {
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	public static boolean isGps(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * 외부 저장소 아래에 폴더를 만든다.
	 */
	public static void createDir(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * content:// 또는 file:// Uri 의 파일 경로
	 */
	public static String getPath(Context context, Uri uri) {
		// A file Uri already holds the path, so no query is needed.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = "";
		// Other Uris are queried for the MediaStore DATA column. The result is "" when there is no
		// cursor or no row.
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = trim(cursor.getString(0));
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * inJustDecodeBounds 로 읽은 크기에서 축소 비율을 정하고, 실제로 읽을 수 있게 되돌린다.
	 */
	public static BitmapFactory.Options getBitmapSize(BitmapFactory.Options options) {
		int sample = 1;
		// Doubles the factor until both sides fit in MAX_IMAGE_SIZE. Example: 3000x2000 tries 1,
		// then 2 (1500 is still too wide), then 4, which gives 750x500. The factor is always a
		// power of two.
		while (options.outWidth / sample > MAX_IMAGE_SIZE || options.outHeight / sample > MAX_IMAGE_SIZE) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		// Clears the bounds-only flag, so the next decode with these options loads pixels.
		options.inJustDecodeBounds = false;
		return options;
	}

	public static void saveBitmapFile(Bitmap bitmap, String path) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			// Always written as JPEG at quality 100, whatever the file name. Errors are only
			// logged.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (Exception e) {
			DLog.e(TAG, e.toString());
		}
	}

	public static void deleteBitmapFile(String path) {
		File file = new File(path);
		// Only a regular file is deleted; a directory or a missing path is left alone.
		if (file.isFile()) {
			file.delete();
		}
	}

	public static String getExtension(String fileName) {
		int idx = fileName.lastIndexOf('.');
		// Splits at the last dot: "a.b.jpg" gives "jpg", and a name with no dot gives "".
		return idx < 0 ? "" : fileName.substring(idx + 1);
	}
}
