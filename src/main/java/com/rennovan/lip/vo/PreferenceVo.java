/*
 * Holds the two settings PreferenceUtil reads. Both start as "N", the same default PreferenceUtil
 * uses for keys never saved.
 */
package com.rennovan.lip.vo;

/**
 * 환경설정 값 (이메일 저장, 자동 로그인: "Y"/"N")
 */
public class PreferenceVo {

	private String saveEmail = "N";
	private String autoLogin = "N";

	public String getSaveEmail() {
		return saveEmail;
	}

	public void setSaveEmail(String saveEmail) {
		this.saveEmail = saveEmail;
	}

	public String getAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(String autoLogin) {
		this.autoLogin = autoLogin;
	}
}
