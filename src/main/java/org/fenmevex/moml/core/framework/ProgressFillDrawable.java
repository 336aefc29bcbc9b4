/*
 * Drawable that fills its bounds with a single Paint whose colour is fixed at construction.
 * Changes to alpha and to the colour filter go to that paint and call invalidateSelf so the change
 * is redrawn.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * The filled part of a HorizontalLoadingProgress bar: one colour over the whole bounds, which the
 * bar's clip cuts to the progress.
 */
public final class ProgressFillDrawable extends Drawable {

	private final Paint paint = new Paint();

	public ProgressFillDrawable(HorizontalLoadingProgress progress, int color) {
		paint.setColor(color);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawRect(getBounds(), paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Reported as translucent because setAlpha can make the paint partly transparent, and the
		// colour itself may carry alpha.
		return PixelFormat.TRANSLUCENT;
	}
}
