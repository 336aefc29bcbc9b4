/*
 * Handles down, move, up and cancel on a rub view, and keeps the time of the last event on the
 * view between calls. Each event first moves or hides the hand. It then walks the rub areas in
 * list order, updating each area's inside flag and firing that area's scripts with its list index
 * as a string.
 */
package org.fenmevex.moml.core.framework;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import org.fenmevex.moml.framework.pub.ui.MOMLUIRubView;

/**
 * The finger on a rub view. While it is down the hand is shown at it; moving on a rub area rubs
 * that area's cover away, and the time between two moves on an area counts as rubbing it. Coming
 * onto an area runs its onTouchIn, leaving it or lifting the finger its onTouchOut, and an area
 * rubbed clear runs its onRub.
 */
public final class RubTouchListener implements View.OnTouchListener {
	private MOMLUIRubView view;

	public RubTouchListener(MOMLUIRubView view) {
		this.view = view;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getActionMasked();
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
				&& action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
			// Other actions, such as a second pointer going down, are not handled and return
			// false.
			return false;
		}
		float px = event.getX();
		float py = event.getY();
		long now = event.getEventTime();
		long last = MOMLUIRubView.getStartTime(view);
		// The time is stored on every handled event, down included, so a move is measured from the
		// event just before it.
		MOMLUIRubView.setStartTime(view, now);
		// Up and cancel count as the finger leaving: no area is on, so each area still marked
		// inside gets onTouchOut.
		boolean down = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;

		RubArea hand = MOMLUIRubView.getHandItem(view);
		if (down) {
			hand.moveTo(px, py);
		} else {
			RubArea.getView(hand).setVisibility(View.INVISIBLE);
		}

		ArrayList areas = MOMLUIRubView.getRubAreas(view);
		for (int i = 0; i < areas.size(); i++) {
			RubArea area = (RubArea) areas.get(i);
			// An area is on only while the finger is down and inside the area's laid-out bounds.
			boolean on = down && area.contains(px, py);
			if (on && !area.inside) {
				area.inside = true;
				view.fireEventWithScript("onTouchIn", area.onTouchIn, String.valueOf(i));
			}
			if (on) {
				// Only a move rubs for the time since the finger's last event.
				long millis = action == MotionEvent.ACTION_MOVE ? Math.max(0, now - last) : 0;
				// A down also clears a circle at the point, but adds no time, so it can fire onRub
				// only when duration is already reached.
				if (area.rub(px, py, millis)) {
					view.fireEventWithScript("onRub", area.onRub, String.valueOf(i));
				}
			} else if (area.inside) {
				area.inside = false;
				view.fireEventWithScript("onTouchOut", area.onTouchOut, String.valueOf(i));
			}
		}
		// Every handled action is consumed, whether or not it touched an area.
		return true;
	}
}
