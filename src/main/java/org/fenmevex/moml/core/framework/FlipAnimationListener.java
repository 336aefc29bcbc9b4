/*
 * Chains the second half of a flip image's two-step rotation. When the first half ends, the
 * image's state switches to the side opposite the one now visible. A new rotation then starts on
 * the image with its back angles, its pivot, its duration and the shared depth.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;
import android.view.animation.Animation;

import org.fenmevex.moml.framework.pub.ui.MOMLUIFlipAnimation;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFlipImage;

/**
 * Ends the first half of a flip image's flip (turned edge-on): the other side takes its place
 * and the second half turns it from the back start angle to the back end angle, around the same
 * pivot and in the same time.
 */
public final class FlipAnimationListener implements Animation.AnimationListener {
	private MOMLUIFlipImage image;

	public FlipAnimationListener(MOMLUIFlipImage image) {
		this.image = image;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Visibility is read before setState changes the sides: a visible front means the next
		// state is back, anything else means front.
		boolean frontShown = MOMLUIFlipImage.getFrontImageView(image).getVisibility() == View.VISIBLE;
		image.setState(frontShown ? "back" : "front");

		MOMLUIFlipAnimation rotation = new MOMLUIFlipAnimation(MOMLUIFlipImage.getBackStartAngle(image),
				MOMLUIFlipImage.getBackEndAngle(image), MOMLUIFlipImage.getFlipPivotX(image),
				MOMLUIFlipImage.getFlipPivotY(image), MOMLUIFlipImage.getFlipDepthZ(), false);
		rotation.setDuration(MOMLUIFlipImage.getFlipDuration(image));
		image.startAnimation(rotation);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
