/*
 * Static helpers for views. A ticket-based lock table, keyed weakly by view and then by name, lets
 * a newer image update supersede an older one: lock hands out a fresh ticket, and unlock succeeds
 * only for the newest ticket. sendEvent reads a duration and an angle from an option string and
 * plays one of two transitions on the from and to layers. A delayed main-thread runnable then
 * hides the old layer and notifies the callback. CubeFaceAnimation supplies the 3D turn for the
 * cube transition.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * View helpers of the framework: snapshots of views, screen transitions, and the locks that keep
 * image updates of one view in order.
 */
public final class ViewUtils {
	/** Length of a transition whose options give none. */
	private static final int DEFAULT_DURATION = 800;

	/**
	 * Finds "duration=" anywhere in the options; the first match wins.
	 */
	private static final Pattern durationPattern = Pattern.compile("duration=(\\d+)");
	/**
	 * The angle must open the options, after optional blanks and an optional minus.
	 * "90duration=800" gives 90, but "duration=500" matches nothing and the angle stays 0.
	 */
	private static final Pattern anglePattern = Pattern.compile("^\\s*(-?\\d+)");

	/** per locked object (a view), the ticket of the last lock of each name (a view id) */
	private static final Map locks = new WeakHashMap();
	/**
	 * Grows by one per lock, starting from 1, so 0 can mean "not locked" in lockTicket.
	 */
	private static int lastTicket = 0;

	private ViewUtils() {
	}

	/**
	 * Locks resources for an update: the strings in the list are names (view ids) and the other
	 * entries the objects (views) they belong to. A later lock of the same name and object
	 * replaces this one, and the update holding the older lock is dropped (see unlock).
	 */
	public static void lock(ArrayList resources) {
		int ticket = ++lastTicket;
		for (int i = 0; i < resources.size(); i++) {
			Object owner = resources.get(i);
			if (owner instanceof String) {
				continue;
			}
			// WeakHashMap keys: once a view is no longer strongly referenced, its lock entries can
			// go with it.
			HashMap names = (HashMap) locks.get(owner);
			if (names == null) {
				names = new HashMap();
				locks.put(owner, names);
			}
			// Every name in the list is tied to every object in it. lock([view, "a", "b"]) as
			// ticket 5 leaves locks[view] = {a: 5, b: 5}. A later lock([view, "a"]) as 6 moves a
			// to 6 and leaves b at 5.
			for (int j = 0; j < resources.size(); j++) {
				if (resources.get(j) instanceof String) {
					names.put(resources.get(j), Integer.valueOf(ticket));
				}
			}
		}
	}

	/** The ticket of the last lock of the resources, 0 when they are not locked. */
	static int lockTicket(ArrayList resources) {
		// Gives the highest ticket held by any name under any object of the list, or 0 when there
		// is none.
		int ticket = 0;
		for (int i = 0; i < resources.size(); i++) {
			Object owner = resources.get(i);
			HashMap names = owner instanceof String ? null : (HashMap) locks.get(owner);
			if (names == null) {
				continue;
			}
			for (int j = 0; j < resources.size(); j++) {
				// Looking up the object entries themselves finds nothing, as only strings are
				// stored as names.
				Integer value = (Integer) names.get(resources.get(j));
				if (value != null && value.intValue() > ticket) {
					ticket = value.intValue();
				}
			}
		}
		return ticket;
	}

	/**
	 * Releases the lock taken with the ticket; false when a later lock holds the resources, so
	 * the update of this ticket is out of date.
	 */
	static boolean unlock(ArrayList resources, int ticket) {
		// Example: tickets 5 then 6 on the same view and name. unlock with 5 sees 6 and returns
		// false, leaving the entries for 6; unlock with 6 then clears them.
		if (lockTicket(resources) != ticket) {
			return false;
		}
		for (int i = 0; i < resources.size(); i++) {
			Object owner = resources.get(i);
			HashMap names = owner instanceof String ? null : (HashMap) locks.get(owner);
			if (names == null) {
				continue;
			}
			for (int j = 0; j < resources.size(); j++) {
				// Removes every name in the list from every object, whatever ticket it carried.
				names.remove(resources.get(j));
			}
			if (names.isEmpty()) {
				// An object with no names left is dropped from the table.
				locks.remove(owner);
			}
		}
		return true;
	}

	/**
	 * The view that shows a control, or null while the control is not attached to a window or
	 * not shown.
	 */
	public static View findView(BaseControl control) {
		// The control is itself the view returned. Only the window and visibility checks can make
		// the result null.
		if (control.getWindowToken() == null || !control.isShown()) {
			return null;
		}
		return control;
	}

	/**
	 * Runs an update at the view's next animation step.
	 */
	public static void applyAnimation(View view, Runnable update) {
		// postOnAnimation runs the update on the view's UI thread with the next frame, not at
		// once.
		view.postOnAnimation(update);
	}

	/**
	 * Draws a view into a new bitmap of the given size, from the view's top-left corner.
	 */
	public static Bitmap captureView(View view, int width, int height) {
		// createBitmap needs a positive width and height. Any part of a view larger than the
		// bitmap is clipped at the right and bottom.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Runs a screen transition from one layer to another inside a container. The options hold
	 * the transition's values, e.g. "90duration=800" for "rotateScreen": the angle the screen
	 * turned by, then the length in milliseconds.
	 *
	 * "rotateScreen": the old screen (from) turns by the angle and fades out while the new one
	 * (to) fades in; to is shown when it starts. The callback, when given, is told at the end.
	 *
	 * "innerCube": the two layers are faces of a cube seen from inside. The old one (from) turns
	 * away to the left while the new one (to) turns in from the right; with "back" in the
	 * options the other way round. from is hidden at the end.
	 */
	public static void sendEvent(String type, String options, FrameLayout container, FrameLayout from, View to,
			final Callback callback) {
		// The defaults stay when the options are null or lack a value. A number too large for int
		// makes parseInt throw.
		int duration = DEFAULT_DURATION;
		int angle = 0;

		if (options != null) {
			Matcher m = durationPattern.matcher(options);
			if (m.find()) {
				duration = Integer.parseInt(m.group(1));
			}
			m = anglePattern.matcher(options);
			if (m.find()) {
				angle = Integer.parseInt(m.group(1));
			}
		}

		// Angles above 180 are turned to the same end position the short way: 300 becomes -60,
		// while 180 and 90 stay.
		if ("rotateScreen".equals(type)) {
			// 270 is the quarter turn the other way.
			float degrees = angle > 180 ? angle - 360 : angle;

			// The set's own interpolator (true) drives both the turn and the fade. They run
			// together about the layer's centre.
			AnimationSet out = new AnimationSet(true);
			out.setInterpolator(new DecelerateInterpolator());
			out.addAnimation(new RotateAnimation(0, degrees, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f));
			out.addAnimation(new AlphaAnimation(1f, 0f));
			out.setDuration(duration);
			// fillAfter leaves from turned and fully transparent after the end. rotateScreen never
			// hides from, so it stays in that state.
			out.setFillAfter(true);
			from.startAnimation(out);

			Animation in = new AlphaAnimation(0f, 1f);
			in.setDuration(duration);
			// to must be visible before its animation starts, or the fade-in is not drawn.
			to.setVisibility(View.VISIBLE);
			to.startAnimation(in);
		}

		final boolean cube = "innerCube".equals(type);
		if (cube) {
			boolean back = options != null && options.contains("back");
			// Forward, from turns from 0 to -90 about its left edge while to turns from 90 to 0
			// about its right edge. With "back" anywhere in the options, both turn the other way
			// about the opposite edges.
			from.startAnimation(new CubeFaceAnimation(0, back ? 90 : -90, !back, duration));
			to.setVisibility(View.VISIBLE);
			to.startAnimation(new CubeFaceAnimation(back ? -90 : 90, 0, back, duration));
		}
		// Only the cube transition hides its old layer afterwards.
		final View hidden = cube ? from : null;

		// Nothing is scheduled when there is neither a callback nor a layer to hide. The delay is
		// the duration for the two known types and 0 otherwise, so an unknown type reports
		// completion on the next main-thread turn with no animation.
		if (callback != null || hidden != null) {
			// Posted on the main looper, so hiding and the callback run on the UI thread.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (hidden != null) {
						// clearAnimation drops the filled-after turn before the layer is hidden,
						// so it is not left turned when shown again.
						hidden.clearAnimation();
						hidden.setVisibility(View.GONE);
					}
					if (callback != null) {
						callback.onComplete();
					}
				}
			}, "rotateScreen".equals(type) || cube ? duration : 0);
		}
	}

	/**
	 * Turns a view about its vertical edge, the left one or the right one, from one angle to
	 * another (degrees about the y axis).
	 */
	private static final class CubeFaceAnimation extends Animation {
		private final float fromDegrees;
		private final float toDegrees;
		private final boolean leftEdge;
		private final Camera camera = new Camera();
		private float width;
		private float height;

		CubeFaceAnimation(float fromDegrees, float toDegrees, boolean leftEdge, int duration) {
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
			this.leftEdge = leftEdge;
			setDuration(duration);
			setFillAfter(true);
			setInterpolator(new DecelerateInterpolator());
		}

		@Override
		public void initialize(int w, int h, int parentWidth, int parentHeight) {
			super.initialize(w, h, parentWidth, parentHeight);
			// The size is known only here; the pivot in applyTransformation depends on it.
			width = w;
			height = h;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Linear between the two angles in interpolated time, which the decelerate
			// interpolator has already bent. From 0 to -90 at 0.5 gives -45.
			float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
			float pivotX = leftEdge ? 0 : width;
			Matrix matrix = t.getMatrix();
			camera.save();
			camera.rotateY(degrees);
			// The camera turns about the origin, so the matrix is shifted to keep the pivot, the
			// chosen edge at half height, in place. With width 400, height 300 and the right edge,
			// it pre-translates by (-400, -150) and post-translates by (400, 150).
			camera.getMatrix(matrix);
			camera.restore();
			matrix.preTranslate(-pivotX, -height / 2);
			matrix.postTranslate(pivotX, height / 2);
		}
	}
}
