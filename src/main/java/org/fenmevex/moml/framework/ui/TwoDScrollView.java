/*
 * Scrolls a single child in both directions. The measure overrides let the child take its full
 * size, and scrollTo clamps every offset into the range that maxScrollX and maxScrollY give. The
 * two touch handlers share lastX, lastY and dragging, so a move beyond the touch slop is taken
 * from the children and turned into scrollBy calls.
 */
package org.fenmevex.moml.framework.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A frame that scrolls its content both ways, as ScrollView and HorizontalScrollView do one way:
 * the content is measured at its own size, a drag moves it, and the scroll offsets stay between
 * 0 and the part of the content that does not fit.
 */
public class TwoDScrollView extends FrameLayout {
	private int touchSlop;
	private boolean dragging;
	private float lastX;
	private float lastY;

	public TwoDScrollView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		// UNSPECIFIED in both directions lets the child be as large as its content, even larger
		// than this frame.
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		// Margins and used space are ignored; FrameLayout's own measuring calls this method, so it
		// routes there as well.
		measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
	}

	private int maxScrollX() {
		// Gives 0 with no child or with a child smaller than the frame. A child 1000 px wide in a
		// 300 px frame gives 700.
		return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getWidth() - getWidth());
	}

	private int maxScrollY() {
		return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getHeight() - getHeight());
	}

	@Override
	public void scrollTo(int x, int y) {
		// View.scrollBy ends in scrollTo, so drags are clamped here too. On that child,
		// scrollTo(900, y) stops at 700.
		x = Math.min(Math.max(x, 0), maxScrollX());
		y = Math.min(Math.max(y, 0), maxScrollY());
		if (x != getScrollX() || y != getScrollY()) {
			super.scrollTo(x, y);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			lastY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// A move past the touch slop is a drag of the content, taken from the child touched.
			if (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop) {
				dragging = true;
				// The reference point moves to where the drag was detected, so the first scroll
				// step does not jump by the slop.
				lastX = ev.getX();
				lastY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		// Returning true takes over the gesture: the child gets ACTION_CANCEL, and later events
		// come to onTouchEvent.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			lastY = ev.getY();
			// Claiming the down keeps further events coming when no child took them.
			return true;
		case MotionEvent.ACTION_MOVE:
			// The offset is last minus current, so a finger moving left by 20 px scrolls 20 px
			// further right.
			scrollBy((int) (lastX - ev.getX()), (int) (lastY - ev.getY()));
			lastX = ev.getX();
			lastY = ev.getY();
			dragging = true;
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
