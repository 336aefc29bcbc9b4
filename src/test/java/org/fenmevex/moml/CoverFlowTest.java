/*
 * Runs the GL cover flow control with the test playing the GL thread. start creates and sizes the
 * surface by hand and draws a first frame. After that, touches, script calls and accelerometer
 * events move the flow. state returns the page's state as four slash-separated fields. The first
 * changes at once on a move, the second on a tap of the middle item, and the third only as frames
 * run; the fourth stays 4.
 */
package org.fenmevex.moml;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.core.framework.MomlGLRenderer;
import org.fenmevex.moml.core.framework.MomlGLSurfaceView;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.ui.MOMLUIAccelCoverFlow;
import org.fenmevex.moml.framework.pub.ui.MOMLUIGLControl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import static org.fenmevex.moml.MomlLoaderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The GL control's native cover flow (jni-moml-gl): set-up, frames, touch and tilt. */
@RunWith(RobolectricTestRunner.class)
public class CoverFlowTest {

	private static String state(MOMLView view) {
		// The main looper is idled first, so posted updates reach the page before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return MOMLHelper.runFunction(view.getRoot(), "function.root.state");
	}

	/** Loads the page and plays the GL thread's part: a surface of the control's size. */
	private static MOMLUIAccelCoverFlow start(MOMLView view) throws Exception {
		view.loadUrl(url("camera/coverflow.xml"));
		MOMLUIAccelCoverFlow flow = (MOMLUIAccelCoverFlow) waitFor(view, "root.flow");
		MomlGLRenderer renderer = MOMLUIGLControl.getGlRenderer(flow);
		// The renderer is not ready until the surface calls below run. They get no GL object and
		// the control's own size.
		assertFalse(renderer.isReady());
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, flow.getWidth(), flow.getHeight());
		assertTrue("native set-up finished", renderer.isReady());
		// One frame after set-up, then settle, before the first state read.
		renderer.onDrawFrame(null);
		settle();
		return flow;
	}

	private static void touch(MomlGLSurfaceView surface, int action, float x) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, 50, 0);
		surface.dispatchTouchEvent(e);
		// Each event is recycled after its dispatch, and y is always 50.
		e.recycle();
	}

	private static void drag(MomlGLSurfaceView surface, float from, float to) {
		touch(surface, MotionEvent.ACTION_DOWN, from);
		// A move half way, then one at the end, before lifting. Equal start and end make a tap.
		touch(surface, MotionEvent.ACTION_MOVE, (from + to) / 2);
		touch(surface, MotionEvent.ACTION_MOVE, to);
		touch(surface, MotionEvent.ACTION_UP, to);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void coverFlowStartsAndFollowsTouch() throws Exception {
		MOMLView view = newView();
		MOMLUIAccelCoverFlow flow = start(view);
		assertEquals(480, flow.getWidth());
		assertEquals("none/0/0/4", state(view));

		MomlGLSurfaceView surface = MOMLUIGLControl.getSurfaceView(flow);
		// a quarter of the width is one item: dragging left by half the width moves two on
		drag(surface, 400, 160);
		assertEquals("2/0/2/4", state(view));
		// a frame with the loaded textures
		MOMLUIGLControl.getGlRenderer(flow).onDrawFrame(null);

		// a tap on the middle item is a click, on the item right of it brings that one over
		drag(surface, 240, 240);
		// At x 240, the centre, the tap raises the second field. At 360, one item to the right,
		// the first field turns to 3 while the third stays 2 until 40 frames have carried it
		// there.
		assertEquals("2/1/2/4", state(view));
		drag(surface, 360, 360);
		assertEquals("3/1/2/4", state(view));
		// the frames carry it there
		for (int i = 0; i < 40; i++)
			MOMLUIGLControl.getGlRenderer(flow).onDrawFrame(null);
		assertEquals("3/1/3/4", state(view));
	}

	@Test
	public void offsetStaysWithinTheItems() throws Exception {
		MOMLView view = newView();
		MOMLUIAccelCoverFlow flow = start(view);
		// moveTo keeps within the items: 9 stops at the last, 3, and -2 stops at 0.
		MOMLHelper.runFunction(view.getRoot(), "function.root.moveTo", 9);
		assertEquals("3/0/3/4", state(view));
		MOMLHelper.runFunction(view.getRoot(), "function.root.moveTo", -2);
		assertEquals("0/0/0/4", state(view));
		// dragged past the first item it stops a little beyond it, then settles back on it
		drag(MOMLUIGLControl.getSurfaceView(flow), 100, 400);
		assertEquals("0/0/-0.3/4", state(view));
		for (int i = 0; i < 40; i++)
			MOMLUIGLControl.getGlRenderer(flow).onDrawFrame(null);
		assertEquals("0/0/0/4", state(view));
	}

	@Test
	public void tiltMovesTheFlowOnceStarted() throws Exception {
		MOMLView view = newView();
		SensorManager sensors = (SensorManager) view.getContext().getSystemService(Context.SENSOR_SERVICE);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added before start, so it exists when the control registers for it.
		shadowOf(sensors).addSensor(accel);
		MOMLUIAccelCoverFlow flow = start(view);
		MOMLHelper.runFunction(view.getRoot(), "function.root.moveTo", 2);
		// the tilt steering starts two seconds after the initial update
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// After three seconds of looper time, exactly one listener is registered.
		assertEquals(1, shadowOf(sensors).getListeners().size());

		// tilted left at 5 m/s^2 for half a second: (5 - 1) * 0.5 items a second
		for (int i = 1; i <= 5; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
					.setValues(new float[] { 5, 0, 9.8f }).setTimestamp(i * 100000000L).build());
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1.0f, flow.getOffset(), 0.01f);
		assertTrue(state(view), state(view).startsWith("1/"));

		// stop removes the listener again.
		flow.stop();
		assertEquals(0, shadowOf(sensors).getListeners().size());
	}
}
