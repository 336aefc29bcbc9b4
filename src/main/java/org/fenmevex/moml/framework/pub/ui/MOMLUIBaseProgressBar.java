/*
 * Builds a display-only progress bar from nine-patch images in the app's assets. A null or
 * "android" style selects one image pair and any other style selects the other. The constructor
 * runs onCreate, which decodes the images, wraps them in the inner MOMLUISeekBar view and adds
 * that view inside a FrameLayout to uiView. The inner view reads bar.max and bar.progress on every
 * draw, so a redraw is enough to show a new value.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.io.InputStream;

import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.core.framework.ResettableStream;

public class MOMLUIBaseProgressBar extends MOMLUIBaseBar {

	public MOMLUIBaseProgressBar(BaseControl myOwner, String style) {
		super(myOwner, style);
		this.onCreate();
	}
	
	/**
	 * Opens the asset and decodes it through a ResettableStream wrapper, closing the raw stream
	 * even if decoding fails. Any exception, such as a missing asset, is printed and yields null.
	 */
	public Bitmap getImageResource(String path) {
		try {
			
			Bitmap bm = null;
            AssetManager am = uiView.getWindowContext().getAssets();
            InputStream is = am.open(path);
            
            if( is != null){
            	try {
            		ResettableStream stream = new ResettableStream(is);
            		bm = BitmapFactory.decodeStream(stream);
            	} finally {
            		is.close();
            	}
            }
            
            return bm;
        } catch(Exception e) {
        	e.printStackTrace();
        }
       
		return null;
	}

	@Override
	public void setProgressColorFilter(int color) {
		// Forwards the tint only when linkedView is this file's inner view.
		if (linkedView instanceof MOMLUISeekBar)
		{
			((MOMLUISeekBar)linkedView).setProgressColorFilter(color);
		}
	}

	public void onCreate() {
		FrameLayout viewLayout = new FrameLayout(uiView.getContext());

		Bitmap bm = null;
		Bitmap bmBackground = null;
		
		
		if (style == null || style.equals("android"))
		{
			bm = this.getImageResource("org_fenmevex_moml_framework/theme/img/android_progressbar.9.png");
			bmBackground = this.getImageResource("org_fenmevex_moml_framework/theme/img/android_seekbar_bg.9.png");
		} else {
			bm = this.getImageResource("org_fenmevex_moml_framework/theme/img/ios_progressbar.9.png");
			bmBackground = this.getImageResource("org_fenmevex_moml_framework/theme/img/ios_seekbar_bg.9.png");
		}
		
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		viewLayout.setLayoutParams(params);

		// The inner view keeps the bar so it can read max and progress when it draws.
		linkedView = new MOMLUISeekBar(this, uiView, bm, bmBackground);
		viewLayout.addView(linkedView);
		
		uiView.addView(viewLayout);

	}

	public static class MOMLUISeekBar extends View
	{
		private float progress = 0;
		private int colorFilterColor = Color.WHITE;
		private MOMLUIBaseProgressBar bar;
		private Paint paint;
		private NinePatch backgroundPatch, progressPatch;
		private Bitmap backgroundBitmap, progressBitmap;
		private float scale;
		
		/**
		 * Both bitmaps must be non-null, since their nine-patch chunks are read here.
		 */
		public MOMLUISeekBar(MOMLUIBaseProgressBar bar, BaseControl myOwner, Bitmap progress, Bitmap background) {
			super(myOwner.getContext());
			
			this.bar = bar;
			progressBitmap = progress;
			backgroundBitmap = background;
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.CENTER;
			this.setLayoutParams(params);
			paint = new Paint();
			paint.setColor(Color.RED);
			
			progressPatch = new NinePatch(progressBitmap, progressBitmap.getNinePatchChunk(), "");
			backgroundPatch = new NinePatch(backgroundBitmap, backgroundBitmap.getNinePatchChunk(), "");
		}

		@Override
		protected void onDraw(Canvas canvas) 
		{
			// Progress maps linearly to pixels: width 300, max 100 and progress 40 give scale 3
			// and a fill up to x 120. A max of zero or less draws no fill.
			if (bar.max > 0)
			{
				scale = (float)this.getWidth() / bar.max;
				progress = scale * bar.progress;
				if (progress >= 0)
					progress = 0;
				progress = scale * bar.progress;
			} else {
				scale = 0;
				progress = 0;
			}
			
			/** 이미지가 Center에 놓이기 위한 Top 위치 계산 */
			int imageY = (this.getHeight() - progressBitmap.getHeight()) / 2;
			// Images keep their natural height and are centred vertically: a 40-pixel view and a
			// 10-pixel image give a top of 15.
			int backgroundImageY = (this.getHeight() - backgroundBitmap.getHeight()) / 2;
			backgroundPatch.draw(canvas, new Rect(0, backgroundImageY, this.getWidth(), backgroundImageY + backgroundBitmap.getHeight()), paint);			
			
			// Color.WHITE equals -1, so the default colour applies no filter. Any other colour
			// multiplies by zero and adds itself, painting the fill in that flat colour while
			// keeping its alpha.
			if (colorFilterColor != -1)
			{
				LightingColorFilter filter = new LightingColorFilter(Color.TRANSPARENT, colorFilterColor);
				paint.setColorFilter(filter);
			}
			if ((int)progress > 0)
			{
				progressPatch.draw(canvas, new Rect(0, imageY, (int)progress, imageY + progressBitmap.getHeight()), paint);
			} else {
				progressPatch.draw(canvas, new Rect(0, imageY, 0, imageY + progressBitmap.getHeight()), paint);
			}
			// Cleared so the next frame's background is drawn untinted.
			paint.setColorFilter(null);
		}
		
		public void setProgressColorFilter(int color)
		{
			colorFilterColor = color;
		}
	}
}
