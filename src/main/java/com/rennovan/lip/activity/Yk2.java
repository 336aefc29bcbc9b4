/*
 * Privacy policy screen: Yk1's layout and close button, showing the yk2 title and text strings.
 */
package com.rennovan.lip.activity;

import com.rennovan.lip.R;

/**
 * 개인정보취급방침 화면
 */
public class Yk2 extends Yk1 {

	@Override
	protected int getTitleRes() {
		return R.string.yk2_title;
	}

	@Override
	protected int getTextRes() {
		return R.string.yk2_text;
	}
}
