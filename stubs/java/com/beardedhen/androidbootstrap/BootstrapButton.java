// Stand-in for AndroidBootstrap's BootstrapButton: a plain Button, so layouts inflate it and
// android:text and click listeners work; no Bootstrap styling.
package com.beardedhen.androidbootstrap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class BootstrapButton extends Button {

	public BootstrapButton(Context context) {
		super(context);
	}

	public BootstrapButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
