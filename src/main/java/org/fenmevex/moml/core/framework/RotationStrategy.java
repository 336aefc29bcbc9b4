/*
 * Two calls per rotation, in this order: startAnimation with the new rotation, then
 * finishAnimation.
 */
package org.fenmevex.moml.core.framework;

/**
 * How OrientationManager animates a rotation: startAnimation when the orientation changes,
 * finishAnimation once the new layout is to be applied.
 */
interface RotationStrategy {
	void startAnimation(int rotation);

	void finishAnimation();
}
