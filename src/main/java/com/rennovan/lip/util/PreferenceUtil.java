/*
 * Keeps the save-email and auto-login settings as strings in the private "lip_pref" preferences
 * file. getPref reads both into a PreferenceVo, using "N" for any key never written. The setters
 * write one key each.
 */
package com.rennovan.lip.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.rennovan.lip.vo.PreferenceVo;

/**
 * 환경설정 저장 (이메일 저장, 자동 로그인)
 */
public class PreferenceUtil {

	private static final String PREF_NAME = "lip_pref";
	private static final String SAVE_EMAIL = "save_email";
	private static final String AUTO_LOGIN = "auto_login";

	private final SharedPreferences pref;

	private PreferenceUtil(Context context) {
		// Uses the application context, so the instance keeps no reference to the caller's
		// activity.
		pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static PreferenceUtil getInstans(Context context) {
		// Builds a new instance on every call; all instances read and write the same preferences
		// file.
		return new PreferenceUtil(context);
	}

	public PreferenceVo getPref() {
		PreferenceVo vo = new PreferenceVo();
		vo.setSaveEmail(pref.getString(SAVE_EMAIL, "N"));
		vo.setAutoLogin(pref.getString(AUTO_LOGIN, "N"));
		return vo;
	}

	public void setSaveEmail(String value) {
		// commit writes synchronously; its boolean result is ignored.
		pref.edit().putString(SAVE_EMAIL, value).commit();
	}

	public void setAutoLogin(String value) {
		pref.edit().putString(AUTO_LOGIN, value).commit();
	}
}
