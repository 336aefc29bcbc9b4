/*
 * Checks the animation easing curves at their start, middle and end. named reaches the framework's
 * NamedInterpolator by reflection and builds it from an ease name; each row of cases gives a name
 * and the values expected at 0, 0.5 and 1. The chart curve from InterpolatorManager is checked at
 * the quarter points as well.
 */
package org.fenmevex.moml;

import android.view.animation.Interpolator;

import org.fenmevex.moml.core.framework.InterpolatorManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class InterpolatorTest {

	/** The curve an animation's ease name gives (NamedInterpolator is the framework's own). */
	private static Interpolator named(String name) throws Exception {
		Constructor c = Class.forName("org.fenmevex.moml.core.framework.NamedInterpolator").getConstructor(String.class);
		// getConstructor finds only public constructors; setAccessible is still needed when the
		// class itself is not public.
		c.setAccessible(true);
		return (Interpolator) c.newInstance(name);
	}

	@Test
	public void namedCurvesAtStartMiddleAndEnd() throws Exception {
		// Worked middles: cubic in 0.5³ = 0.125, sine in 1 − cos(π/4) ≈ 0.2929, circle in 1 −
		// √0.75 ≈ 0.1340, exponential in 2^(10·(0.5−1)) = 0.03125, and anticipate with tension 2
		// gives 0.25·(1.5 − 2) = −0.125. The triangle rises to 1 at the middle and falls back to
		// 0.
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
			// The middle is held to a tighter tolerance than the ends, because only the ends of
			// the exponential curves stop short.
			assertEquals(c[0] + " at 0.5", (Float) c[2], curve.getInterpolation(0.5f), 0.0005f);
			assertEquals(c[0] + " at 1", (Float) c[3], curve.getInterpolation(1f), 0.001f);
		}
	}

	@Test
	public void chartEasingAcceleratesThenDecelerates() {
		Interpolator curve = InterpolatorManager.getInstance().getInterpolator();
		assertEquals(0f, curve.getInterpolation(0f), 1e-6f);
		// 0.1464 and 0.8536 fit (1 − cos(πt))/2, the cosine ease in and out, which is symmetric
		// around 0.5.
		assertEquals(0.1464f, curve.getInterpolation(0.25f), 0.0005f);
		assertEquals(0.5f, curve.getInterpolation(0.5f), 1e-6f);
		assertEquals(0.8536f, curve.getInterpolation(0.75f), 0.0005f);
		assertEquals(1f, curve.getInterpolation(1f), 1e-6f);
	}
}
