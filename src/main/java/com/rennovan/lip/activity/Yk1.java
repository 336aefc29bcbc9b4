/*
 * Terms screen without a title bar, using the yk layout. The title and body text come from the
 * resource ids that getTitleRes and getTextRes return, so a subclass such as Yk2 can show other
 * text without changing the layout. The close button finishes the activity.
 */
package com.rennovan.lip.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.rennovan.lip.R;

/**
 * 이용약관 화면
 */
public class Yk1 extends Activity implements OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.yk);

		((TextView) findViewById(R.id.yk_title)).setText(getTitleRes());
		((TextView) findViewById(R.id.yk_text)).setText(getTextRes());
		BootstrapButton yk_close_btn = (BootstrapButton) findViewById(R.id.yk_close_btn);
		yk_close_btn.setOnClickListener(this);
	}

	/**
	 * Called from onCreate and handed to TextView.setText(int), so an override must return an
	 * existing string resource id.
	 */
	protected int getTitleRes() {
		return R.string.yk1_title;
	}

	protected int getTextRes() {
		return R.string.yk1_text;
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
