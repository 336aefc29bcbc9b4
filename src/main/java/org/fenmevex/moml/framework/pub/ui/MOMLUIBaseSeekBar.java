/*
 * Builds an interactive seek bar from nine-patch track images and a handle bitmap in the app's
 * assets, selected by style the same way as the progress bar. onCreate, run from the constructor,
 * adds the inner MOMLUISeekBar inside a FrameLayout to uiView and gives that layout a
 * SeekBarTouchListener. The inner view draws from bar.max and bar.progress. Its own touch handling
 * writes bar.progress from the touch position and calls the SeekBarHelper set through
 * setProgressChangeListener.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.InputStream;

import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.core.framework.ResettableStream;
import org.fenmevex.moml.core.framework.SeekBarHelper;
import org.fenmevex.moml.core.framework.SeekBarTouchListener;

public class MOMLUIBaseSeekBar extends MOMLUIBaseBar {

	public MOMLUIBaseSeekBar(BaseControl myOwner, String style) {
		super(myOwner, style);
		
		this.onCreate();
	}
	
	/**
	 * Opens the asset and decodes it through a ResettableStream wrapper, closing the raw stream in
	 * every case; any exception is printed and yields null.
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

	/**
	 * Called by the inner view on drags and releases, so it must be set before the user moves or
	 * lifts a finger on the bar.
	 */
	SeekBarHelper progressChangeListener;
		
	public void setProgressChangeListener(SeekBarHelper progressChangeListener)
	{
		this.progressChangeListener = progressChangeListener;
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
		Bitmap bmHandle = null;
		
		if (style == null || style.equals("android"))
		{
			bm = this.getImageResource("org_fenmevex_moml_framework/theme/img/android_seekbar.9.png");
			bmBackground = this.getImageResource("org_fenmevex_moml_framework/theme/img/android_seekbar_bg.9.png");
			bmHandle = this.getImageResource("org_fenmevex_moml_framework/theme/img/seekbar_handle.png");
			
		} else {
			bm = this.getImageResource("org_fenmevex_moml_framework/theme/img/ios_seekbar.9.png");
			bmBackground = this.getImageResource("org_fenmevex_moml_framework/theme/img/ios_seekbar_bg.9.png");
			bmHandle = this.getImageResource("org_fenmevex_moml_framework/theme/img/seekbar_handle.png");
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		viewLayout.setLayoutParams(params);

		
		
		// The inner view gets the handle bitmap as well as the two track images.
		linkedView = new MOMLUISeekBar(this, uiView, bm, bmBackground, bmHandle);
		viewLayout.addView(linkedView);
		
		viewLayout.setOnTouchListener(new SeekBarTouchListener(this));
		
		uiView.addView(viewLayout);
	}

	public static class MOMLUISeekBar extends View
	{
		private float progress = 0;
		private int colorFilterColor = Color.WHITE;
		private MOMLUIBaseSeekBar bar;
		private Paint paint;
		private NinePatch backgroundPatch, progressPatch;
		private Bitmap backgroundBitmap, progressBitmap, thumbBitmap;
		private float scale;
		
		/**
		 * progress and background must be non-null because their nine-patch chunks are read here;
		 * thumb is read on every draw.
		 */
		public MOMLUISeekBar(MOMLUIBaseSeekBar bar, BaseControl myOwner, Bitmap progress, Bitmap background, Bitmap thumb) {
			super(myOwner.getContext());
			this.bar = bar;
			progressBitmap = progress;
			backgroundBitmap = background;
			thumbBitmap  = thumb;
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
			int imageY = (this.getHeight() - progressBitmap.getHeight()) / 2;
			int backgroundImageY = (this.getHeight() - backgroundBitmap.getHeight()) / 2;
			
			// Half the handle width insets the track at both ends, so the handle never extends
			// past the view.
			int thumbCenterWidth = thumbBitmap.getWidth() / 2;


			maxX =  (this.getWidth() - thumbCenterWidth);
			
			
			if (bar.max > 0)
			{
				scale = (float)this.getWidth() / bar.max;
				progress = scale * bar.progress;
			} else {
				scale = 0;
				progress = 0;
			}

			// Clamps the handle centre to the inset range while the scale still uses the full
			// width. With width 300, a 40-pixel handle and max 100, progress 0 gives 20 rather
			// than 0, and progress 100 gives 280 rather than 300.
			progress = Math.min(Math.max(progress, thumbCenterWidth), maxX);
			

			//draw progressbar background
			backgroundPatch.draw(canvas, new Rect(thumbCenterWidth, backgroundImageY, this.getWidth() - thumbCenterWidth, backgroundImageY + backgroundBitmap.getHeight()), paint);			
			
			// Color.WHITE equals -1, so the default applies no tint; other colours paint the fill
			// flat in that colour while keeping its alpha.
			if (colorFilterColor != -1)
			{
				LightingColorFilter filter = new LightingColorFilter(Color.TRANSPARENT, colorFilterColor);
				paint.setColorFilter(filter);
			}
			
			//draw progress scale
			if ((int)progress > 0)
			{
				progressPatch.draw(canvas, new Rect(thumbCenterWidth, imageY, (int)progress, imageY + progressBitmap.getHeight()), paint);
			} else {
				progressPatch.draw(canvas, new Rect(thumbCenterWidth, imageY, 0, imageY + progressBitmap.getHeight()), paint);
			}
			// Reset so the handle and the next frame's background are drawn untinted.
			paint.setColorFilter(null);
			
			
			//draw thumb image
			canvas.drawBitmap(thumbBitmap, progress - thumbCenterWidth, ((this.getHeight() - thumbBitmap.getHeight()) / 2), null);
		}
		
		/**
		 * Right limit of the handle centre, recomputed on each draw.
		 */
		private int maxX;

		@Override
		public boolean onTouchEvent(MotionEvent event) {

			// scale stays zero until a draw with max above zero, so any touch before that is
			// consumed with no effect.
			if (this.scale <= 0)
				return true;

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				
				// Converts the touch x back to a value with the draw scale and clamps it to
				// 0..max: at scale 3 a touch at x 150 sets 50, and a touch left of the view sets
				// 0. Down updates without notifying.
				float newprogress = (event.getX() / this.scale);
				
				int p = (int) newprogress;
				
				bar.progress = Math.min(Math.max(p, 0), bar.max);
				
				invalidate();
			}
			
			// Move updates the value and notifies; up only notifies.
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				
				float newprogress = event.getX() / this.scale;
				
				int p = (int) newprogress;
				
				bar.progress = Math.min(Math.max(p, 0), bar.max);
				
				invalidate();
				
				bar.progressChangeListener.onProgressChanged();
			}
			
			if (event.getAction() == MotionEvent.ACTION_UP) {
				bar.progressChangeListener.onProgressChanged();
			}
			// Returning true for every action keeps the rest of the gesture's events coming to
			// this view.
			return true;
		}

		public void setProgressColorFilter(int color)
		{
			colorFilterColor = color;
		}
	}
}
