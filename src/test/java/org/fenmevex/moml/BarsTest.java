/*
 * Loads a page with a progress bar and a slider. Through the page's scripts and functions it
 * checks that the bar's value stays within its max, and that a drag on the slider reaches the
 * script. Every test goes through load, which waits for the slider and then settles the page.
 */
package org.fenmevex.moml;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.framework.pub.core.MOMLUIObject;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.fenmevex.moml.MomlLoaderTest.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BarsTest {

	private MOMLView load() throws Exception {
		MOMLView view = newView();
		view.loadUrl(url("list/bars.xml"));
		waitFor(view, "root.sl");
		settle();
		return view;
	}

	@Test
	public void scriptsMoveTheProgressBarWithinItsMax() throws Exception {
		MOMLView view = load();
		MOMLUIObject root = view.getRoot();
		// The page starts the bar at 10 of 50. advance(15) reaches 25, while advance(30) would
		// need 55, which is past the max.
		assertEquals("10", root.runScript("root.pb.progress"));
		assertEquals("50", root.runScript("root.pb.max"));
		assertEquals("25", MOMLHelper.runFunction(root, "function.root.advance", 15));
		// past the max the bar keeps its value
		assertEquals("25", MOMLHelper.runFunction(root, "function.root.advance", 30));
	}

	@Test
	public void draggingTheSliderGivesItsValueToTheScript() throws Exception {
		MOMLView view = load();
		MOMLUIFrameLayout slider = waitFor(view, "root.sl");
		// The slider's last child is a group whose first child is the bar that takes the touches.
		// Its width of 400 is what the touch positions are measured against.
		View bar = ((ViewGroup) slider.getChildAt(slider.getChildCount() - 1)).getChildAt(0);
		assertEquals(400, bar.getWidth());
		// the bar takes its scale when drawn
		bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
		// Down and move share one timestamp and the move ends at x 300. After it, the page's moved
		// function returns 75/75 and the slider's progress reads 75.
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 300, 10, 0));
		assertEquals("75/75", MOMLHelper.runFunction(view.getRoot(), "function.root.moved"));
		assertEquals("75", view.getRoot().runScript("root.sl.progress"));
	}
}
