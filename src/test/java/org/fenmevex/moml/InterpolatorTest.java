/*
 * Checks the framework's easing curves and its layout animation under Robolectric. Named curves
 * are built by reflection from an ease name and sampled at 0, 0.5 and 1. The layout test loads a
 * page with the shared MomlLoaderTest helpers, records the layout, changes one view's margins and
 * size, and maps that view's corners through the first animation frame. The last test samples the
 * curve that the InterpolatorManager singleton hands out.
 */
package org.fenmevex.moml;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import org.fenmevex.moml.core.framework.InterpolatorManager;
import org.fenmevex.moml.framework.pub.core.MOMLInterpolationAnimation;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;

import static org.fenmevex.moml.MomlLoaderTest.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class InterpolatorTest {

	/** The curve an animation's ease name gives (NamedInterpolator is the framework's own). */
	private static Interpolator named(String name) throws Exception {
		// getConstructor finds only a public constructor taking the ease name; setAccessible keeps
		// newInstance from being refused if the class itself is not public.
		Constructor c = Class.forName("org.fenmevex.moml.core.framework.NamedInterpolator").getConstructor(String.class);
		c.setAccessible(true);
		return (Interpolator) c.newInstance(name);
	}

	@Test
	public void namedCurvesAtStartMiddleAndEnd() throws Exception {
		// Each row is a name followed by the expected values at 0, 0.5 and 1. For example,
		// easeInCubic expects 0.5³ = 0.125 at the middle and easeOutCubic its mirror, 1 − 0.125 =
		// 0.875. Anticipate dips below 0 and triangle comes back to 0 at its end.
		Object[][] cases = {
				{ "easeInSine", 0f, 0.2929f, 1f }, { "easeOutSine", 0f, 0.7071f, 1f }, { "easeInOutSine", 0f, 0.5f, 1f },
				{ "easeInCubic", 0f, 0.125f, 1f }, { "easeOutCubic", 0f, 0.875f, 1f }, { "easeInOutCubic", 0f, 0.5f, 1f },
				{ "easeInCircle", 0f, 0.1340f, 1f }, { "easeOutCircle", 0f, 0.8660f, 1f }, { "easeInOutCircle", 0f, 0.5f, 1f },
				{ "easeInQuart", 0f, 0.0625f, 1f }, { "easeOutQuart", 0f, 0.9375f, 1f }, { "easeInOutQuart", 0f, 0.5f, 1f },
				{ "easeInQuint", 0f, 0.03125f, 1f }, { "easeOutQuint", 0f, 0.96875f, 1f }, { "easeInOutQuint", 0f, 0.5f, 1f },
				{ "easeInExpo", 0f, 0.03125f, 1f }, { "easeOutExpo", 0f, 0.96875f, 1f }, { "easeInOutExpo", 0f, 0.5f, 1f },
				{ "accelerate", 0f, 0.25f, 1f }, { "decelerate", 0f, 0.75f, 1f }, { "accelerateDecelerate", 0f, 0.5f, 1f },
				{ "anticipate", 0f, -0.125f, 1f }, { "triangle", 0f, 1f, 0f }, { "bounce", 0f, 0.7016f, 1f },
				// names in any case; unknown names and none are linear
				{ "EASEOUTCUBIC", 0f, 0.875f, 1f }, { "linear", 0f, 0.5f, 1f }, { "wobble", 0f, 0.5f, 1f }, { null, 0f, 0.5f, 1f },
		};
		for (Object[] c : cases) {
			Interpolator curve = named((String) c[0]);
			// the exponential curves stop within 0.001 of their ends
			assertEquals(c[0] + " at 0", (Float) c[1], curve.getInterpolation(0f), 0.001f);
			// A tolerance of 0.0005 is enough for the four-decimal expectations, such as 0.2929
			// for easeInSine.
			assertEquals(c[0] + " at 0.5", (Float) c[2], curve.getInterpolation(0.5f), 0.0005f);
			assertEquals(c[0] + " at 1", (Float) c[3], curve.getInterpolation(1f), 0.001f);
		}
	}

	@Test
	public void layoutAnimationStartsAViewAtItsOldPlaceAndSize() throws Exception {
		MOMLView view = newView();
		view.loadUrl(url("loader/main.xml"));
		MOMLUIFrameLayout top = waitFor(view, "root.top");
		MOMLInterpolationAnimation animation = new MOMLInterpolationAnimation();
		// The old bounds are taken here, before the margins and size below are changed, and
		// initAnimation then reads the new ones; the test relies on this order.
		animation.setOldValues(view.getRootContainer());
		// the new layout: moved by 40,100 from the top-left corner, at half the size
		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) top.getLayoutParams();
		// The view must start at the top-left corner, so the new place is exactly 40,100 away from
		// the old one.
		assertEquals(0, p.leftMargin + p.topMargin);
		p.leftMargin = 40;
		p.topMargin = 100;
		p.width /= 2;
		p.height /= 2;
		animation.initAnimation(view.getRootContainer(), null);
		animation.startAnimation();

		Animation first = top.getAnimation();
		// The size is the new, halved size, and the parent is the 480x800 view from newView.
		first.initialize(p.width, p.height, 480, 800);
		Transformation t = new Transformation();
		// Sampling at the current time gives the animation's first frame.
		first.getTransformation(AnimationUtils.currentAnimationTimeMillis(), t);
		float[] corner = { 0, 0, p.width, p.height };
		t.getMatrix().mapPoints(corner);
		// the first frame shows the view where it was: its old corners, seen from the new place
		assertArrayEquals(new float[] { -40, -100, 2 * p.width - 40, 2 * p.height - 100 }, corner, 0.5f);
	}

	@Test
	public void chartEasingAcceleratesThenDecelerates() {
		Interpolator curve = InterpolatorManager.getInstance().getInterpolator();
		assertEquals(0f, curve.getInterpolation(0f), 1e-6f);
		// The expected values fit (1 − cos(πt))/2. At t = 0.25 that is (1 − 0.7071)/2 ≈ 0.1464,
		// and at t = 0.75 it is ≈ 0.8536, symmetric about 0.5.
		assertEquals(0.1464f, curve.getInterpolation(0.25f), 0.0005f);
		assertEquals(0.5f, curve.getInterpolation(0.5f), 1e-6f);
		assertEquals(0.8536f, curve.getInterpolation(0.75f), 0.0005f);
		assertEquals(1f, curve.getInterpolation(1f), 1e-6f);
	}
}
