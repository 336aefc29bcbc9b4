/*
 * View holding a switch's position and checked state. setThumbPosition clamps against the owner's
 * on position and onDraw offsets the image by it, while setChecked reports changes to one
 * listener.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.fenmevex.moml.framework.pub.ui.MOMLBaseSwitch;

/**
 * The sliding part of a switch. Its image is wider than the switch: the "on" face, the thumb and
 * the "off" face side by side. The thumb position runs from 0 (off: the thumb at the left, the
 * "off" face showing) to the switch's on position (on: the thumb at the right, the "on" face
 * showing), and the image is drawn shifted so the thumb is at that position.
 */
public final class SwitchThumbView extends View {
	private MOMLBaseSwitch owner;
	private Bitmap image;
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * Pixels from 0 to the owner's on position.
	 */
	private float thumbPosition;
	private boolean checked;
	private SwitchCheckedChangeListener listener;

	public SwitchThumbView(MOMLBaseSwitch owner, Context context, Bitmap image) {
		super(context);
		this.owner = owner;
		this.image = image;
	}

	/** Moves the thumb, kept between 0 and the on position; the caller redraws. */
	public void setThumbPosition(float position) {
		int onPosition = MOMLBaseSwitch.getOnPosition(owner);
		// With an on position of 40, 55 becomes 40 and -3 becomes 0.
		thumbPosition = Math.max(0, Math.min(position, onPosition));
	}

	public float getThumbPosition() {
		return thumbPosition;
	}

	public boolean isChecked() {
		return checked;
	}

	/** The listener hears of a change only. */
	public void setChecked(boolean checked) {
		if (this.checked != checked) {
			// The field is set before the callback, so isChecked called from the listener already
			// gives the new state.
			this.checked = checked;
			if (listener != null) {
				listener.onCheckedChanged(this, checked);
			}
		}
	}

	public void setCheckedChangeListener(SwitchCheckedChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (image != null) {
			// Drawn at thumbPosition minus the on position: with 40, off draws at -40, hiding the
			// first 40 pixels, and on draws at 0.
			canvas.drawBitmap(image, thumbPosition - MOMLBaseSwitch.getOnPosition(owner), 0, paint);
		}
	}
}
