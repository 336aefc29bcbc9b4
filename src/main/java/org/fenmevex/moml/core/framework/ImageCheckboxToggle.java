package org.fenmevex.moml.core.framework;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.fenmevex.moml.framework.pub.ui.MOMLUICheckbox;

/**
 * A check box drawn by the control's images instead of the Android box: each state image is
 * shown at the control's height, keeping its proportions, with the text after it.
 */
public final class ImageCheckboxToggle extends NativeCheckboxToggle {

	public ImageCheckboxToggle(MOMLUICheckbox checkbox) {
		super(checkbox);
	}

	/**
	 * The image redrawn as a bitmap as high as the control's inner height; a 40x20 image in a
	 * control 30 high becomes 60x30. A colour (no size of its own) becomes a square.
	 */
	@Override
	public Drawable prepareDrawable(String attrName, Drawable drawable) {
		View view = getView();
		int height = checkbox.getLayoutParams() != null ? checkbox.getLayoutParams().height : 0;
		height -= view.getPaddingTop() + view.getPaddingBottom();
		if (height <= 0) {
			return drawable;
		}

		int iw = drawable.getIntrinsicWidth();
		int ih = drawable.getIntrinsicHeight();
		int width = (iw > 0 && ih > 0) ? Math.max(1, Math.round((float) iw * height / ih)) : height;

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(bitmap));
		BitmapDrawable scaled = new BitmapDrawable(view.getResources(), bitmap);
		scaled.setTargetDensity(bitmap.getDensity());
		return scaled;
	}
}
