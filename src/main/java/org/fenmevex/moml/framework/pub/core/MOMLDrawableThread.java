/*
 * Runs as a worker thread that reports to a DrawableListener. Each set...Selector call records
 * only a selector type constant, and run() reads that type once and then calls onStateListDrawable
 * with null. A setter has to be called before start() for its type to be the one read; with no
 * setter call the type stays 0 (TYPE_WINDOW). When started with start(), the listener is called on
 * this thread, not the caller's.
 */
package org.fenmevex.moml.framework.pub.core;

import org.fenmevex.moml.core.framework.DrawableBuilder;
import org.fenmevex.moml.core.framework.BaseControl;

public class MOMLDrawableThread extends Thread {

	private DrawableListener listener;

	public static final int TYPE_WINDOW = 0;
	public static final int TYPE_BTN = 1;
	public static final int TYPE_CHECKBOX = 2;
	public static final int TYPE_TAB = 3;

	private int selectorType;

	public MOMLDrawableThread(BaseControl component, MOMLContext context, String relativePath, DrawableListener listener) {
		this.listener = listener;
		new DrawableBuilder();
	}

	@Override
	public void run() {
		int type = this.selectorType;

		listener.onStateListDrawable(null);
	}


	public void setButtonSelector(String defaultImg, String checkedImg) {
		selectorType = TYPE_BTN;
	}

	public void setCheckBoxSelector(String defaultImg, String pressedImg,
			String checkedImg, String pressedCheckedImg) {
		selectorType = TYPE_CHECKBOX;
	}

	public void setTabSelector(String defaultImg, String pressedImg,
			String checkedImg, String pressedCheckedImg) {
		selectorType = TYPE_TAB;
	}

	public void setWindowSelector(String defaultImg) {
		selectorType = TYPE_BTN;
	}

}
