/*
 * A placeholder control for an element with no matching control. It shows a red label with the
 * element's tag and the control's id on a translucent black background.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.framework.pub.core.MOMLContext;

public class MOMLUIUnknown extends BaseControl {

	private TextView textView;

	public MOMLUIUnknown(MOMLContext context, MOMLUIFrameLayout superView,
			DocumentNode uiElement) {
		super(context, superView, uiElement);

		getCtrlView();
	}

	@Override
	public View getCtrlView() {
		// The label is created and added only on the first call; later calls, including the
		// constructor's, return the same view.
		if (textView == null) {
			textView = new TextView(this.getWindowContext());
			textView.setText("Unknown: <" + uiElement.getName() + "> " + id);
			textView.setBackgroundColor(Color.argb(80, 0, 0, 0));
			textView.setTextColor(Color.RED);
			addView(textView);
		}
		return textView;
	}
}
