/*
 * ImageView set up once in its constructor to fill its parent FrameLayout and to scale its image
 * with FIT_CENTER, keeping the aspect ratio. It shows nothing until an image is set.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.fenmevex.moml.framework.pub.ui.MOMLUIGallery;

/**
 * The layer under a gallery's image that holds the image being left while the gallery fades over
 * to the new one; it fills the gallery and shows nothing between page turns.
 */
public final class PreviewView extends ImageView {
	public PreviewView(MOMLUIGallery gallery, Context context) {
		super(context);
		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setScaleType(ScaleType.FIT_CENTER);
	}
}
