/*
 * Runs one show or hide effect per control by animating a bitmap copy inside a temporary clipped
 * layer added to the MOML view. applyEffect ends any previous effect on the control and measures
 * the control and its parent in MOML view coordinates. It then builds the animation, registers an
 * Effect in the static map and asks the handler to hide the real control. The Effect ends through
 * the animation end, a timeout or stopEffect, whichever comes first. It always removes the layer
 * before calling onComplete.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;

/**
 * Plays the showEffect/hideEffect of a control. The effect is drawn on a snapshot of the control
 * laid over the MOML view and clipped to the control's parent, so the real control can already
 * be hidden (EffectHandler.hide) or still be hidden while it runs; when it ends the overlay goes
 * away and the handler commits the visibility (EffectHandler.onComplete).
 *
 * Effect types: "fade"; "slide", whose option is the side the control comes from or leaves to
 * (0 left, 1 right, 2 top, 3 bottom); "zoom", from or to the control's centre. Any other type
 * completes at once without an effect.
 */
public final class EffectUtils {
	/** Extra wait after the duration before an effect whose animation never ran is ended. */
	private static final int END_MARGIN = 250;

	/** running effects by control */
	private static final HashMap effects = new HashMap();

	/**
	 * Posts effect ends and timeouts to the main thread.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	private EffectUtils() {
	}

	/** One running effect. */
	private static final class Effect implements Runnable {
		BaseControl target;
		MOMLView momlView;
		View overlay;
		ImageView snapshot;
		EffectHandler handler;
		/**
		 * Set by the first run, so later calls from the timeout, the animation end or stopEffect
		 * do nothing.
		 */
		boolean ended;

		/** Ends the effect once: the overlay goes, then the handler commits the new state. */
		@Override
		public void run() {
			if (ended) {
				return;
			}
			ended = true;

			// The entry is removed only while it still points to this effect, so an effect
			// registered later for the same control is kept.
			if (effects.get(target) == this) {
				effects.remove(target);
			}
			snapshot.clearAnimation();
			// The overlay leaves the MOML view before onComplete, so the control's final state
			// shows without the copy on top of it.
			momlView.removeView(overlay);

			if (this.handler != null) {
				this.handler.onComplete();
			}
		}
	}

	public static void applyEffect(Context context, MOMLView momlView, MOMLUIFrameLayout superView, BaseControl target,
			boolean isShow, String effectType, int duration, int option, EffectHandler effectHandler) {
		// A new effect replaces one still running on the same control.
		stopEffect(target);

		int width = target.getWidth();
		int height = target.getHeight();
		Rect targetRect = locate(momlView, target, width, height);

		// A control outside the MOML view, a control with no size, or a zero duration only commits
		// its state through the handler.
		if (targetRect == null || width <= 0 || height <= 0 || duration <= 0) {
			complete(effectHandler);
			return;
		}

		// The effect is clipped to the parent's area, or to the MOML view without a parent.
		Rect clipRect = null;
		if (superView != null) {
			clipRect = locate(momlView, superView, superView.getWidth(), superView.getHeight());
		}
		// A parent outside the MOML view, or one with no size, falls back to the whole MOML view.
		if (clipRect == null || clipRect.width() <= 0 || clipRect.height() <= 0) {
			clipRect = new Rect(0, 0, momlView.getWidth(), momlView.getHeight());
		}

		// For example, a control at (120, 300) inside a parent at (100, 200) gets a snapshot at
		// (20, 100) inside the clip layer.
		int left = targetRect.left - clipRect.left;
		int top = targetRect.top - clipRect.top;

		Animation animation = createAnimation(effectType, isShow, duration, option,
				left, top, width, height, clipRect.width(), clipRect.height());

		if (animation == null) {
			complete(effectHandler);
			return;
		}

		// The snapshot is drawn before hide(), which may take the control off screen.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The control draws itself from its own origin, so the bitmap matches its width and
		// height.
		target.draw(new Canvas(bitmap));

		final Effect effect = new Effect();
		effect.target = target;
		effect.momlView = momlView;
		effect.handler = effectHandler;

		FrameLayout clipLayer = new FrameLayout(context);
		FrameLayout.LayoutParams clipParams = new FrameLayout.LayoutParams(clipRect.width(), clipRect.height());
		clipParams.leftMargin = clipRect.left;
		clipParams.topMargin = clipRect.top;
		clipParams.gravity = Gravity.LEFT | Gravity.TOP;

		ImageView snapshot = new ImageView(context);
		snapshot.setScaleType(ImageView.ScaleType.FIT_XY);
		snapshot.setImageBitmap(bitmap);
		FrameLayout.LayoutParams snapshotParams = new FrameLayout.LayoutParams(width, height);
		snapshotParams.leftMargin = left;
		snapshotParams.topMargin = top;
		snapshotParams.gravity = Gravity.LEFT | Gravity.TOP;
		clipLayer.addView(snapshot, snapshotParams);

		effect.overlay = clipLayer;
		effect.snapshot = snapshot;
		// The effect is registered before hide(), so isEffectRunning already reports it while
		// hide() runs.
		effects.put(target, effect);

		if (effectHandler != null) {
			effectHandler.hide();
		}

		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}

			@Override
			public void onAnimationEnd(Animation a) {
				// Ended on a later turn: the overlay must not leave the tree while it is drawn.
				handler.post(effect);
			}
		});

		// The layer is added after the MOML view's other children and placed at the clip rectangle
		// by its margins.
		momlView.addView(clipLayer, clipParams);
		snapshot.startAnimation(animation);

		// An overlay that is never drawn, e.g. while the view is off screen, gets no animation
		// callbacks; the effect is then ended by time.
		handler.postDelayed(effect, duration + END_MARGIN);
	}

	/**
	 * True from registration in applyEffect until the effect ends by any route.
	 */
	public static boolean isEffectRunning(BaseControl target) {
		return effects.containsKey(target);
	}

	/**
	 * Readies a control for a popup effect: an effect still running on it is ended and any view
	 * animation is cleared.
	 */
	public static void prepareTarget(BaseControl target) {
		stopEffect(target);
		target.clearAnimation();
	}

	/**
	 * After the visibility of a control has changed: effects of the control's descendants that
	 * are no longer shown are ended, so no overlay stays over a hidden part.
	 */
	public static void refreshEffects(BaseControl element) {
		// Nothing is stopped while the element is still visible.
		if (element.getVisibility() == View.VISIBLE) {
			return;
		}

		// Targets are collected first because stopEffect removes map entries, which would break
		// the key iterator if it ran inside the loop.
		ArrayList stopped = new ArrayList();
		for (Iterator it = effects.keySet().iterator(); it.hasNext();) {
			BaseControl target = (BaseControl) it.next();
			// The element's own effect is left running; only effects strictly below the element
			// are ended.
			if (target != element && isDescendant(element, target)) {
				stopped.add(target);
			}
		}

		for (int i = 0; i < stopped.size(); i++) {
			stopEffect((BaseControl) stopped.get(i));
		}
	}

	/**
	 * Ends the running effect of a control at once; its handler still commits the state the
	 * effect was heading to.
	 */
	public static void stopEffect(BaseControl target) {
		Effect effect = (Effect) effects.get(target);
		if (effect != null) {
			// Running the effect directly ends it now, and its pending timeout later finds it
			// ended and returns.
			effect.run();
		}
	}

	private static void complete(EffectHandler effectHandler) {
		if (effectHandler != null) {
			effectHandler.onComplete();
		}
	}

	private static boolean isDescendant(View ancestor, View view) {
		// The walk starts at the view's parent, so a view is never its own descendant.
		ViewParent parent = view.getParent();
		while (parent != null) {
			if (parent == ancestor) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	/**
	 * The area of a view in the MOML view's coordinates, or null when the view is not inside it.
	 */
	private static Rect locate(MOMLView momlView, View view, int width, int height) {
		if (momlView == null || view == null) {
			return null;
		}
		if (view == momlView) {
			return new Rect(0, 0, width, height);
		}
		// offsetDescendantRectToMyCoords needs a real descendant, so the check comes before it.
		if (!isDescendant(momlView, view)) {
			return null;
		}
		Rect rect = new Rect(0, 0, width, height);
		momlView.offsetDescendantRectToMyCoords(view, rect);
		return rect;
	}

	/**
	 * The animation of an effect on a snapshot at (left, top) in a clip area of clipWidth x
	 * clipHeight; null for an unknown type.
	 */
	private static Animation createAnimation(String type, boolean isShow, int duration, int option,
			int left, int top, int width, int height, int clipWidth, int clipHeight) {
		Animation animation = null;

		// Type names match in any case.
		if ("fade".equalsIgnoreCase(type)) {
			animation = isShow ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
		} else if ("slide".equalsIgnoreCase(type)) {
			// The outside position is where the snapshot has just left the clip area.
			float dx = 0, dy = 0;
			// For example, in a 320-wide clip with a 100-wide snapshot at left 20, option 0 gives
			// dx -120 and option 1 gives 300; each puts the snapshot just past the clip's edge.
			switch (option) {
			case 1:
				dx = clipWidth - left;
				break;
			case 2:
				dy = -(top + height);
				break;
			case 3:
				dy = clipHeight - top;
				break;
			// Any option other than 1, 2 or 3 uses the left side.
			default:
				dx = -(left + width);
				break;
			}
			animation = isShow ? new TranslateAnimation(dx, 0, dy, 0) : new TranslateAnimation(0, dx, 0, dy);
		} else if ("zoom".equalsIgnoreCase(type)) {
			// Scaling is centred on the snapshot itself.
			animation = isShow
					? new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
					: new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		}

		if (animation != null) {
			animation.setDuration(duration);
			// Fill-after keeps the final frame until the overlay is removed, so the copy of a
			// hidden control does not reappear before the end runs.
			animation.setFillAfter(true);
		}
		return animation;
	}
}
