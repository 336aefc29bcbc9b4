/*
 * Holds the settings of one effect and plays it as a single Android view animation. One of three
 * init overloads fills the fields for its kind: fly, show and hide; rotate; or poly. start()
 * builds the animation with createAnimation, sets its ease, delay and duration, and arranges one
 * end step. That step runs from the animation listener or from a timeout, whichever comes first.
 * It hides the control for hiding effects, clears the animation unless it was replaced or is a
 * rotation, and then runs onEnd.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.Matrix;
import android.os.Handler;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import org.fenmevex.moml.framework.pub.core.ScriptObject;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;

/**
 * One effect of the animation object on a control, named by its full id; EffectAnimator plays
 * it as a view animation. Positions and sizes are in the control's layout units, relative to
 * its place:
 * <ul>
 * <li>fly: in comes from (x, y) with size width x height (ins: scaled by width) to its place;
 * out goes there and hides the control;</li>
 * <li>poly: in comes from the four corners (left-top, right-top, left-bottom, right-bottom) or,
 * for ins, from a shape at (x, y): "point", "hLine" (the line y) or "vLine" (the line x); out
 * goes to them and hides the control;</li>
 * <li>rotate: turns by degree around the pivot and stays turned;</li>
 * <li>show and hide: fade, zoom or slide from or to a side; show first makes the control
 * visible, hide hides it at the end.</li>
 * </ul>
 * ease is linear (the default), easeIn, easeOut, easeInOut or bounce; the only mode is
 * "restart": a new effect on a control ends the one it still plays. When the effect ends its
 * onEnd script runs.
 */
public final class AnimationEffect {
	/**
	 * The numbering is relied on: every id from HIDE_FADE up hides the control, and the slide ids
	 * keep left, right, top, bottom in steps of one, six apart between show and hide.
	 */
	public static final int FLY_IN = 1;
	public static final int FLY_IN_SCALE = 2;
	public static final int FLY_OUT = 3;
	public static final int FLY_OUT_SCALE = 4;
	public static final int POLY_IN = 5;
	public static final int POLY_IN_SHAPE = 6;
	public static final int POLY_OUT = 7;
	public static final int POLY_OUT_SHAPE = 8;
	public static final int ROTATE = 9;
	public static final int SHOW_FADE = 10;
	public static final int SHOW_ZOOM = 11;
	public static final int SHOW_SLIDE_LEFT = 12;
	public static final int SHOW_SLIDE_RIGHT = 13;
	public static final int SHOW_SLIDE_TOP = 14;
	public static final int SHOW_SLIDE_BOTTOM = 15;
	public static final int HIDE_FADE = 16;
	public static final int HIDE_ZOOM = 17;
	public static final int HIDE_SLIDE_LEFT = 18;
	public static final int HIDE_SLIDE_RIGHT = 19;
	public static final int HIDE_SLIDE_TOP = 20;
	public static final int HIDE_SLIDE_BOTTOM = 21;

	/** Extra wait after the end before an effect whose animation was never drawn is ended. */
	private static final int END_MARGIN = 250;

	private String targetId;
	private int effectId;
	/**
	 * Fly settings in layout units; width and height give the target size, except in the scale
	 * variants, where width is the scale factor.
	 */
	private float x, y, width, height;
	/**
	 * Only the fly init sets this; the other inits leave it unchanged.
	 */
	private int delay;
	private String ease;
	private int duration;
	private ScriptObject onEnd;
	/**
	 * The rotation in degrees, with a pivot in layout units from the control's left-top corner.
	 */
	private int degree, xPivot, yPivot;
	private String shape;
	/** left-top, right-top, left-bottom, right-bottom */
	private int[] corners;

	public void init(String targetId, int effectId, float x, float y, float width, float height, int delay,
			String mode, String ease, int duration, ScriptObject onEnd) {
		set(targetId, effectId, ease, duration, onEnd);
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.delay = delay;
	}

	public void init(String targetId, int effectId, int degree, int xPivot, int yPivot, String ease, int duration,
			ScriptObject onEnd) {
		set(targetId, effectId, ease, duration, onEnd);
		this.degree = degree;
		this.xPivot = xPivot;
		this.yPivot = yPivot;
	}

	public void init(String targetId, int effectId, String shape, int ltx, int lty, int rtx, int rty, int lbx,
			int lby, int rbx, int rby, String ease, int duration, ScriptObject onEnd) {
		set(targetId, effectId, ease, duration, onEnd);
		this.shape = shape;
		this.corners = new int[] { ltx, lty, rtx, rty, lbx, lby, rbx, rby };
	}

	private void set(String targetId, int effectId, String ease, int duration, ScriptObject onEnd) {
		this.targetId = targetId;
		this.effectId = effectId;
		this.ease = ease;
		// A negative duration becomes 0.
		this.duration = Math.max(0, duration);
		this.onEnd = onEnd;
	}

	public int getEffectId() {
		return effectId;
	}

	public String getTargetId() {
		return targetId;
	}

	private boolean hides() {
		// Every id from HIDE_FADE (16) to HIDE_SLIDE_BOTTOM (21) hides the control.
		return effectId == FLY_OUT || effectId == FLY_OUT_SCALE || effectId == POLY_OUT || effectId == POLY_OUT_SHAPE
				|| effectId >= HIDE_FADE;
	}

	/**
	 * Plays the effect on the control; handler is the UI thread's.
	 */
	void start(final MOMLUIFrameLayout view, final Handler handler) {
		// restart: what the control still plays ends first
		view.clearAnimation();
		// Fly-in, poly-in and show effects make the control visible first so the animation can be
		// seen; a rotation leaves visibility alone.
		if (!hides() && effectId != ROTATE) {
			setVisible(view, true);
		}

		final Animation animation = createAnimation(view);
		animation.setDuration(duration);
		animation.setStartOffset(delay);
		animation.setInterpolator(interpolator(ease));
		// Fill-after keeps the last frame until end clears it; a ROTATE animation is never
		// cleared, so the control stays turned.
		animation.setFillAfter(true);

		final Runnable end = new Runnable() {
			private boolean ended;

			@Override
			public void run() {
				// Both the listener and the timeout run this same runnable, so the flag makes it
				// act only once, and removeCallbacks drops whichever post is still pending.
				if (ended) {
					return;
				}
				ended = true;
				handler.removeCallbacks(this);
				if (hides()) {
					setVisible(view, false);
				}
				// If a later effect has started on the control, getAnimation returns that one, and
				// it must not be cleared.
				if (effectId != ROTATE && view.getAnimation() == animation) {
					view.clearAnimation();
				}
				if (onEnd != null) {
					onEnd.runScript();
				}
			}
		};
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}

			@Override
			public void onAnimationEnd(Animation a) {
				// ended on a later turn: the view must not change while it is drawn
				handler.post(end);
			}
		});
		// For example, with delay 100 and duration 500, the timeout ends the effect after 850 ms
		// if no callback came first.
		view.startAnimation(animation);
		// a control that is not drawn gets no animation callbacks; its effect ends by time
		handler.postDelayed(end, delay + duration + END_MARGIN);
	}

	private Animation createAnimation(MOMLUIFrameLayout view) {
		float sx = view.getParentWidthRatio();
		float sy = view.getParentHeightRatio();
		// The size is at least 1 pixel, so the fly scale below never divides by zero on a control
		// not yet measured.
		float w = Math.max(1, view.getWidth());
		float h = Math.max(1, view.getHeight());

		switch (effectId) {
		case FLY_IN:
		case FLY_OUT:
			// The scale is the target pixel size over the current size; for example, width 50,
			// ratio 2 and a control 200 px wide give 0.5.
			return new FlyAnimation(effectId == FLY_IN, x * sx, y * sy, width * sx / w, height * sy / h);
		case FLY_IN_SCALE:
		case FLY_OUT_SCALE:
			return new FlyAnimation(effectId == FLY_IN_SCALE, x * sx, y * sy, width, width);
		case POLY_IN:
		case POLY_IN_SHAPE:
		case POLY_OUT:
		case POLY_OUT_SHAPE:
			return new PolyAnimation(effectId == POLY_IN || effectId == POLY_IN_SHAPE, polygon(sx, sy, w, h), w, h);
		case ROTATE:
			// The pivot is converted to pixels.
			return new RotateAnimation(0, degree, xPivot * sx, yPivot * sy);
		case SHOW_FADE:
			return new AlphaAnimation(0, 1);
		case HIDE_FADE:
			return new AlphaAnimation(1, 0);
		case SHOW_ZOOM:
			// Zoom scales about the control's centre.
			return new ScaleAnimation(0, 1, 0, 1, w / 2, h / 2);
		case HIDE_ZOOM:
			return new ScaleAnimation(1, 0, 1, 0, w / 2, h / 2);
		default:
			// The side comes from the numbering. Ids 12 to 15 and 18 to 21 give 0 left, 1 right, 2
			// top, 3 bottom; for example, 19 - 12 = 7 and 7 % 6 = 1, which is right. A show slides
			// in from one size away, and a hide slides out by one size.
			int side = (effectId - SHOW_SLIDE_LEFT) % (HIDE_FADE - SHOW_FADE);
			float dx = side == 0 ? -w : side == 1 ? w : 0;
			float dy = side == 2 ? -h : side == 3 ? h : 0;
			return effectId < HIDE_FADE ? new TranslateAnimation(dx, 0, dy, 0) : new TranslateAnimation(0, dx, 0, dy);
		}
	}

	/** The far polygon in pixels: left-top, right-top, right-bottom, left-bottom. */
	private float[] polygon(float sx, float sy, float w, float h) {
		int[] c = corners;
		// A point collapses all four corners onto the left-top values.
		if ("point".equals(shape)) {
			c = new int[] { c[0], c[1], c[0], c[1], c[0], c[1], c[0], c[1] };
		} else if ("hLine".equals(shape)) {
			// The edge is computed in layout units so that scaling by sx or sy below lands it on
			// the control's edge; the int cast drops any fraction.
			float right = w / sx;
			c = new int[] { 0, c[1], (int) right, c[1], 0, c[1], (int) right, c[1] };
		} else if ("vLine".equals(shape)) {
			float bottom = h / sy;
			c = new int[] { c[0], 0, c[0], 0, c[0], (int) bottom, c[0], (int) bottom };
		}
		// The corners are scaled to pixels and reordered to match the corner order of
		// PolyAnimation's rect.
		return new float[] { c[0] * sx, c[1] * sy, c[2] * sx, c[3] * sy, c[6] * sx, c[7] * sy, c[4] * sx, c[5] * sy };
	}

	private static Interpolator interpolator(String ease) {
		// Matching ignores case, and a null or unknown ease gives linear.
		if ("easeIn".equalsIgnoreCase(ease)) {
			return new AccelerateInterpolator();
		} else if ("easeOut".equalsIgnoreCase(ease)) {
			return new DecelerateInterpolator();
		} else if ("easeInOut".equalsIgnoreCase(ease)) {
			return new AccelerateDecelerateInterpolator();
		} else if ("bounce".equalsIgnoreCase(ease)) {
			return new BounceInterpolator();
		}
		return new LinearInterpolator();
	}

	/** Shows or hides the control as its visible attribute would, without its show/hide effect. */
	private static void setVisible(MOMLUIFrameLayout view, boolean visible) {
		String value = visible ? "visible" : "invisible";
		if (view instanceof BaseControl) {
			BaseControl control = (BaseControl) view;
			int visibility = visible ? android.view.View.VISIBLE : android.view.View.INVISIBLE;
			// Only a change of visibility is applied, so repeating a call does nothing.
			if (control.getVisibility() != visibility) {
				control.setPreVisibility(control, visibility, visibility, visibility);
				control.setAttrValue("visible", value);
				BaseControl.applySuperMomlVisibility(control, value);
			}
		} else {
			view.setMomlVisibility(value);
		}
	}

	/**
	 * Moves the control from (in) or to the offset (dx, dy) with its size scaled by (scaleX,
	 * scaleY) from its left-top corner.
	 */
	private static final class FlyAnimation extends Animation {
		private final boolean in;
		private final float dx, dy, scaleX, scaleY;

		FlyAnimation(boolean in, float dx, float dy, float scaleX, float scaleY) {
			this.in = in;
			this.dx = dx;
			this.dy = dy;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
		}

		@Override
		protected void applyTransformation(float t, Transformation transformation) {
			// k runs from 1 to 0 for in, starting at the offset and ending at the control's place,
			// and from 0 to 1 for out.
			float k = in ? 1 - t : t;
			Matrix m = transformation.getMatrix();
			// The scale moves between 1 and the factor; for example, factor 0.5 at k 0.5 gives
			// 0.75. Because it is set before the translate, the scale is about the left-top
			// corner.
			m.setScale(1 + (scaleX - 1) * k, 1 + (scaleY - 1) * k);
			m.postTranslate(dx * k, dy * k);
		}
	}

	/** Maps the control's corners onto a polygon that moves from (in) or to the far polygon. */
	private static final class PolyAnimation extends Animation {
		private final boolean in;
		private final float[] far;
		private final float[] rect;
		private final float[] now = new float[8];

		PolyAnimation(boolean in, float[] far, float w, float h) {
			this.in = in;
			this.far = far;
			// The corners are in the same order that polygon() returns them.
			this.rect = new float[] { 0, 0, w, 0, w, h, 0, h };
		}

		@Override
		protected void applyTransformation(float t, Transformation transformation) {
			float k = in ? 1 - t : t;
			for (int i = 0; i < 8; i++) {
				// Each corner moves in a straight line between its rect position and its far
				// position.
				now[i] = rect[i] + (far[i] - rect[i]) * k;
			}
			Matrix m = transformation.getMatrix();
			if (!m.setPolyToPoly(rect, 0, now, 0, 4)) {
				// a polygon without area (a point or a line) draws nothing
				m.setScale(0, 0, now[0], now[1]);
			}
		}
	}
}
