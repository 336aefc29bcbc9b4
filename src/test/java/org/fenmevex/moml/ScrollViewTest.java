/*
 * Loads a page of scroll views and checks scrolling driven by scripts and by touch. A handler on
 * "root" records each event name with its arguments into events before passing it on to the
 * default handling, so tests can check that onScroll fired. load waits for root.both and settles
 * before any test acts.
 */
package org.fenmevex.moml;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import org.fenmevex.moml.component.DefaultUIObjectHandler;
import org.fenmevex.moml.framework.pub.core.MOMLUIObject;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.ui.MOMLUIList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.fenmevex.moml.MomlLoaderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrollViewTest {

	/**
	 * Each test gets a new instance, so the recorded events start empty.
	 */
	private final ArrayList<String> events = new ArrayList<String>();

	private MOMLView load() throws Exception {
		MOMLView view = newView();
		view.addUIObjectHandler("root", new DefaultUIObjectHandler() {
			@Override
			public String onEvent(MOMLUIObject obj, String en, String... args) {
				events.add(en + Arrays.toString(args));
				return super.onEvent(obj, en, args);
			}
		});
		view.loadUrl(url("list/scroll.xml"));
		waitFor(view, "root.both");
		settle();
		return view;
	}

	@Test
	public void scriptsScrollTheContentAndOnScrollFires() throws Exception {
		MOMLView view = load();
		MOMLUIObject root = view.getRoot();
		// children of the scroll view are reached through it
		assertNotNull(view.findUIObject("root.sv.b"));
		// The child's top stays 600, at its place in the content, rather than being cut off by the
		// viewport.
		assertEquals(600, waitFor(view, "root.sv.b").getTop());

		root.runScript("root.sv.scrollTo(0, 150)");
		assertEquals("150", root.runScript("root.sv.scrollY"));
		// onScroll is seen only after the main looper has run for 100 ms; its argument arrives as
		// a float.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(events.toString(), events.contains("scrolled[150.0]"));

		// the content ends at 600: scrolling stops at 600 - 200
		root.runScript("root.sv.scrollY = 900");
		assertEquals("400", root.runScript("root.sv.scrollY"));

		root.runScript("root.hv.scrollX = 500");
		// scrollX is clamped like scrollY: 500 is more than the content allows, and 280 is the
		// largest offset.
		assertEquals("280", root.runScript("root.hv.scrollX"));
		root.runScript("root.both.scrollTo(50, 1000)");
		// Both axes are clamped independently: x 50 fits, while y 1000 stops at 200.
		assertEquals("50,200", root.runScript("root.both.scrollX + ',' + root.both.scrollY"));
		// a scroll view without a scroll attribute shows its content as it is and does not scroll
		assertArrayEquals(new int[] { 0, 600, 480, 200 }, bounds(view, waitFor(view, "root.plain.e")));
		root.runScript("root.plain.scrollY = 50");
		assertEquals("0", root.runScript("root.plain.scrollY"));
	}

	@Test
	public void aDragOnAListInsideIsLeftToTheList() throws Exception {
		MOMLView view = load();
		ListView list = ((MOMLUIList) waitFor(view, "root.sv.list")).listView;
		assertEquals(0, list.getFirstVisiblePosition());
		long t = SystemClock.uptimeMillis();
		// The drag starts at y 220 inside the list, moves up in 20 px steps every 16 ms from 200
		// to 60, and lifts at 60.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 220, 0));
		for (int y = 200; y >= 60; y -= 20) {
			t += 16;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 240, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 240, 60, 0));
		settle();
		assertTrue(list.getFirstVisiblePosition() > 0);
		// The list scrolled while the outer scroll view stayed at 0, so the drag went only to the
		// list.
		assertEquals("0", view.getRoot().runScript("root.sv.scrollY"));
	}
}
