/*
 * Full-screen ad screen with no title bar that shows the ad_view layout. Its one control is a
 * close button that finishes the activity. AdChatActivity and AdViewActivity reuse it unchanged.
 */
package com.rennovan.lip.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.rennovan.lip.R;

/**
 * 전면광고 화면 (종료, openAd). 광고 SDK 는 광고를 보여주지 않으므로 닫기 버튼만 있다.
 */
public class AdActivity extends Activity implements OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ad_view);

		BootstrapButton ad_close_btn = (BootstrapButton) findViewById(R.id.ad_close_btn);
		// The activity is the close button's listener, so onClick needs no check of which view was
		// pressed.
		ad_close_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
