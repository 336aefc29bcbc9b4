/*
 * Checks the image-driven controls by loading a page under image/, reaching into each control
 * through its static accessors, and feeding it touches, sensor readings and looper time. load
 * waits for the named control and settles, and call idles the main looper before running a page
 * function so queued callbacks have run. drag spreads its touch events over real time with
 * Thread.sleep, while idleFor and step move only the looper clock. Which image is shown is read
 * from its bitmap width.
 */
package org.fenmevex.moml;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.core.framework.AccelSpot;
import org.fenmevex.moml.core.framework.RubArea;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.ui.MOMLUIAccelHoleIn;
import org.fenmevex.moml.framework.pub.ui.MOMLUIBaseGallery;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFlipImage;
import org.fenmevex.moml.framework.pub.ui.MOMLUIGallery;
import org.fenmevex.moml.framework.pub.ui.MOMLUIRubView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.time.Duration;

import static org.fenmevex.moml.MomlLoaderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Gallery, flip image, frame animation, rub view, paint view and tilt game on pages designed for
 * 240x400 and shown on 480x800, so every size is doubled. The test images tell themselves apart
 * by their widths: a.png 40, b.png 20, c.png 30, d.png 10.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageViewsTest {

	private static MOMLView load(String page, String id) throws Exception {
		MOMLView view = newView();
		view.loadUrl(url("image/" + page));
		waitFor(view, id);
		settle();
		return view;
	}

	private static String call(MOMLView view, String function, Object... args) {
		shadowOf(Looper.getMainLooper()).idle();
		return MOMLHelper.runFunction(view.getRoot(), "function.root." + function, args);
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static int width(Drawable d) {
		// -1 marks a drawable that is not a bitmap; a null drawable also gives -1, because
		// instanceof is false for null.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	private static void touch(View v, int action, float x, float y, long time) {
		// Down time and meta state are 0; the event is recycled after dispatch because obtain
		// takes it from a shared pool.
		MotionEvent e = MotionEvent.obtain(0, time, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * A drag along the middle of the view from x to x, taking the milliseconds given (the gallery
	 * times drags by the wall clock).
	 */
	private static void drag(View v, float from, float to, long millis) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, from, 50, t);
		Thread.sleep(millis / 2);
		// The middle point comes at half the time, so a 40 ms drag over 200 pixels is a fast
		// fling, while a 400 ms drag over 20 pixels is slow.
		touch(v, MotionEvent.ACTION_MOVE, (from + to) / 2, 50, t + millis / 2);
		Thread.sleep(millis / 2);
		touch(v, MotionEvent.ACTION_MOVE, to, 50, t + millis);
		touch(v, MotionEvent.ACTION_UP, to, 50, t + millis);
		// A second of looper time lets a slide back, a slide on or a fade finish before the caller
		// checks state.
		idleFor(1000);
	}

	@Test
	public void galleryShowsFilesAndFlingsToTheNext() throws Exception {
		MOMLView view = load("gallery.xml", "root.gal");
		MOMLUIGallery gallery = (MOMLUIGallery) view.findUIObject("root.gal").getFrameLayout();
		MOMLUIBaseGallery base = MOMLUIGallery.getBaseGallery(gallery);
		Drawable[] images = MOMLUIGallery.getDrawables(gallery);
		// the files of the data source around the first one
		assertEquals(400, base.getWidth());
		// 400 is the designed 200 doubled; the first three slots hold a.png, b.png and c.png by
		// their widths.
		assertEquals(40, width(images[0]));
		assertEquals(20, width(images[1]));
		assertEquals(30, width(images[2]));
		// Only three slots are filled at first; the fourth is loaded after the first turn.
		assertNull(images[3]);
		// state gives the index and then a count that the tap below raises, so the second number
		// counts clicks.
		assertEquals("0/0", call(view, "state"));

		// a quick fling to the left turns to the next, and the image after the window is loaded
		drag(base, 300, 100, 40);
		assertEquals("1/0", call(view, "state"));
		assertEquals(10, width(images[3]));
		// An offset of 0 means the gallery has come to rest on the new image.
		assertEquals(0, MOMLUIBaseGallery.getOffsetXOf(base));

		// once the fade has ended the next fling turns again; a tap is a click
		drag(base, 300, 100, 40);
		assertEquals("2/0", call(view, "state"));
		// A drag of 10 ms that does not move is taken as a tap.
		drag(base, 200, 200, 10);
		assertEquals("2/1", call(view, "state"));
	}

	@Test
	public void galleryStaysAtItsFirstImageAndOnShortDrags() throws Exception {
		MOMLView view = load("gallery.xml", "root.gal");
		MOMLUIGallery gallery = (MOMLUIGallery) view.findUIObject("root.gal").getFrameLayout();
		MOMLUIBaseGallery base = MOMLUIGallery.getBaseGallery(gallery);

		// nothing before the first image: it slides back
		drag(base, 100, 300, 40);
		assertEquals("0/0", call(view, "state"));
		assertEquals(0, MOMLUIBaseGallery.getOffsetXOf(base));
		// a slow drag of 20 pixels snaps back, one of 60 slides on to the next
		drag(base, 300, 280, 400);
		assertEquals("0/0", call(view, "state"));
		drag(base, 300, 240, 400);
		assertEquals("1/0", call(view, "state"));
	}

	@Test
	public void flipTurnsToTheBack() throws Exception {
		MOMLView view = load("flip.xml", "root.flip");
		MOMLUIFlipImage flip = (MOMLUIFlipImage) view.findUIObject("root.flip").getFrameLayout();
		View front = MOMLUIFlipImage.getFrontImageView(flip);
		View back = MOMLUIFlipImage.getBackImageView(flip);
		assertEquals(40, width(front.getBackground()));
		assertEquals(20, width(back.getBackground()));
		// Only the front shows at first; the back is GONE, not just invisible.
		assertEquals(View.VISIBLE, front.getVisibility());
		assertEquals(View.GONE, back.getVisibility());

		call(view, "flip");
		// 600 ms lets the flip animation finish before the faces are checked.
		idleFor(600);
		assertEquals("back", call(view, "state"));
		assertEquals(View.GONE, front.getVisibility());
		assertEquals(View.VISIBLE, back.getVisibility());

		// show switches face at once, without an idle in between.
		call(view, "show", "front");
		assertEquals("front", call(view, "state"));
		assertEquals(View.VISIBLE, front.getVisibility());
	}

	/** The frame animation's time goes on, then the images it asks for arrive. */
	private static void step(long millis) throws Exception {
		idleFor(millis);
		settle();
	}

	@Test
	public void frameAnimationStepsThroughItsFrames() throws Exception {
		MOMLView view = load("frames.xml", "root.anim");
		ViewGroup anim = (ViewGroup) view.findUIObject("root.anim").getFrameLayout();
		// The image that shows the frames is the layout's last child.
		View image = anim.getChildAt(anim.getChildCount() - 1);
		// a for the control's 100 ms, b for its own 300 ms, then c; no repeat: c stays
		assertEquals(40, width(image.getBackground()));
		step(100);
		assertEquals(20, width(image.getBackground()));
		// After 300 ms in all, b has been up for only 200 of its own 300 ms, so it still shows.
		step(200);
		assertEquals(20, width(image.getBackground()));
		step(100);
		assertEquals(30, width(image.getBackground()));
		// No repeat: 500 ms later c is still the frame shown.
		step(500);
		assertEquals(30, width(image.getBackground()));

		// started again from the first frame, stopped it stays there
		call(view, "start");
		// step(0) only settles, so the first frame's image arrives.
		step(0);
		assertEquals(40, width(image.getBackground()));
		call(view, "stop");
		step(500);
		assertEquals(40, width(image.getBackground()));
	}

	@Test
	public void hiddenFrameAnimationWaitsUntilShown() throws Exception {
		MOMLView view = load("frames.xml", "root.anim");
		ViewGroup anim = (ViewGroup) view.findUIObject("root.anim").getFrameLayout();
		View image = anim.getChildAt(anim.getChildCount() - 1);
		call(view, "visible", "invisible");
		step(1000);
		// While hidden no frame image is loaded, so the background stays null even after a second.
		assertNull(image.getBackground());
		// shown again it goes on from the frame it was at
		call(view, "visible", "visible");
		step(0);
		assertEquals(40, width(image.getBackground()));
		step(100);
		assertEquals(20, width(image.getBackground()));
	}

	@Test
	public void rubViewRubsTheCoverAway() throws Exception {
		MOMLView view = load("rub.xml", "root.rub");
		MOMLUIRubView rub = (MOMLUIRubView) view.findUIObject("root.rub").getFrameLayout();
		RubArea area = (RubArea) MOMLUIRubView.getRubAreas(rub).get(0);
		View cover = RubArea.getView(area);
		View hand = RubArea.getView(MOMLUIRubView.getHandItem(rub));
		// the cover (60x40 at 20,20) over the rub view's own image
		assertEquals(40, width(rub.getImgView().getBackground()));
		assertArrayEquals(new int[] { 40, 40, 120, 80 },
				new int[] { cover.getLeft(), cover.getTop(), cover.getWidth(), cover.getHeight() });
		assertEquals(View.INVISIBLE, hand.getVisibility());

		long t = SystemClock.uptimeMillis();
		// The finger moves from 60,60 to 80,60 in view coordinates; the cover starts at 40, so in
		// cover pixels this runs from 20 to 40.
		touch(rub, MotionEvent.ACTION_DOWN, 60, 60, t);
		touch(rub, MotionEvent.ACTION_MOVE, 80, 60, t + 100);
		Bitmap pixels = ((BitmapDrawable) cover.getBackground()).getBitmap();
		// rubbed away where the finger went, still covered beyond it
		assertEquals(0, pixels.getPixel(20, 20) >>> 24);
		assertEquals(0, pixels.getPixel(40, 20) >>> 24);
		assertEquals(0xffc0c0c0, pixels.getPixel(100, 60));
		assertEquals(View.VISIBLE, hand.getVisibility());
		assertEquals("1/0/0", call(view, "state"));

		// rubbed for its duration (300 ms) it is clear and runs onRub; lifting the finger leaves it
		touch(rub, MotionEvent.ACTION_MOVE, 90, 60, t + 400);
		// The move at t+400 makes the rubbing last 300 ms, and the pixel at 100,60, covered
		// before, is now clear.
		assertEquals(0, pixels.getPixel(100, 60) >>> 24);
		touch(rub, MotionEvent.ACTION_UP, 90, 60, t + 450);
		assertEquals("1/1/1", call(view, "state"));
		assertEquals(View.INVISIBLE, hand.getVisibility());

		// reset counts the rubbing again from nothing
		call(view, "reset");
		touch(rub, MotionEvent.ACTION_DOWN, 60, 60, t + 500);
		touch(rub, MotionEvent.ACTION_MOVE, 70, 60, t + 700);
		assertEquals("2/1/1", call(view, "state"));
		// This move comes 300 ms after the new touch at t+500, the rub duration, so the middle
		// count rises; at t+700 only 200 ms had passed.
		touch(rub, MotionEvent.ACTION_MOVE, 80, 60, t + 800);
		assertEquals("2/2/1", call(view, "state"));
	}

	@Test
	public void paintDrawsAStrokeAndSavesIt() throws Exception {
		MOMLView view = load("paint.xml", "root.paint");
		ViewGroup paint = (ViewGroup) view.findUIObject("root.paint").getFrameLayout();
		View canvas = paint.getChildAt(paint.getChildCount() - 1);
		// 400x300 is the page's size doubled.
		assertEquals(400, canvas.getWidth());
		assertEquals(300, canvas.getHeight());

		long t = SystemClock.uptimeMillis();
		touch(canvas, MotionEvent.ACTION_DOWN, 10, 10, t);
		touch(canvas, MotionEvent.ACTION_MOVE, 100, 50, t + 10);
		touch(canvas, MotionEvent.ACTION_UP, 200, 100, t + 20);
		// the stroke is on the drawing the view shows
		Bitmap shown = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		canvas.draw(new Canvas(shown));
		// Robolectric bitmaps record draw calls as text, so the stroke's starting point is found
		// in the description rather than in pixels.
		assertTrue(shadowOf(shown).getDescription().contains("Path [Point(10.0,10.0,MOVE_TO)]"));

		String path = call(view, "save");
		File file = new File(path);
		assertTrue(path, file.isFile());
		// The file lies in a directory named MOML, and decoding it back shows that a full-size
		// image was written.
		assertTrue(file.getParentFile().getPath().endsWith("MOML"));
		Bitmap saved = BitmapFactory.decodeFile(path);
		assertEquals(400, saved.getWidth());
		assertEquals(300, saved.getHeight());
	}

	@Test
	public void tiltRollsTheObjectIntoTheGoalOrAHole() throws Exception {
		MOMLView view = newView();
		SensorManager sensors = (SensorManager) view.getContext().getSystemService(Context.SENSOR_SERVICE);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added before the page loads, so it is present when the board
		// starts.
		shadowOf(sensors).addSensor(accel);
		view.loadUrl(url("image/holein.xml"));
		waitFor(view, "root.board");
		settle();
		MOMLUIAccelHoleIn board = (MOMLUIAccelHoleIn) view.findUIObject("root.board").getFrameLayout();
		View object = AccelSpot.getView(MOMLUIAccelHoleIn.getObjectSpot(board));
		assertEquals(View.VISIBLE, object.getVisibility());
		// Starting from 180, the object ends at 320 in the goal or at 40 in the hole, 140 pixels
		// either way.
		assertEquals(180, object.getLeft());
		assertEquals(10, width(object.getBackground()));

		// tilted to the right the object rolls right, 10 units a reading, into the goal
		tilt(sensors, accel, board, -5);
		assertEquals("0/1", call(view, "state"));
		// When the game ends the board has no listener registered; start registers it again.
		assertEquals(0, shadowOf(sensors).getListeners().size());
		assertEquals(320, object.getLeft());

		// played again from the start, tilted to the left it falls into the hole
		call(view, "start");
		assertEquals(1, shadowOf(sensors).getListeners().size());
		tilt(sensors, accel, board, 5);
		assertEquals("1/1", call(view, "state"));
		assertEquals(40, object.getLeft());
	}

	/** Readings of a sideways tilt a tenth of a second apart, while the game runs. */
	private static void tilt(SensorManager sensors, Sensor accel, MOMLUIAccelHoleIn board, float x) {
		long time = SystemClock.elapsedRealtimeNanos();
		// Stops once the game is over, so no reading follows a goal or a fall; 20 readings is the
		// most sent.
		for (int i = 0; i < 20 && MOMLUIAccelHoleIn.isRunning(board); i++) {
			// 100000000 ns is a tenth of a second.
			time += 100000000L;
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
					.setValues(new float[] { x, 0, 9.8f }).setTimestamp(time).build());
		}
		// Idling runs whatever the readings queued on the main looper before the state is read.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
