package org.fenmevex.moml.framework.pub.ui;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
	 * Returns null when the asset cannot be opened or decoded; the view constructor then fails on
	 * the null bitmap.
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

	SeekBarHelper progressChangeListener;
		
	public void setProgressChangeListener(SeekBarHelper progressChangeListener)
	{
		this.progressChangeListener = progressChangeListener;
	}
	
	@Override
	public void setProgressColorFilter(int color) {
		if (linkedView instanceof MOMLUIBaseSeekBar$MOMLUISeekBar)
		{
			((MOMLUIBaseSeekBar$MOMLUISeekBar)linkedView).setProgressColorFilter(color);
		}
	}
	
	public void onCreate() {
		
		FrameLayout viewLayout = new FrameLayout(uiView.getContext());
		
		Bitmap bm = null;
		Bitmap bmBackground = null;
		Bitmap bmHandle = null;
		
		// A null style or "android" takes the Android track images; all styles share the same
		// handle image.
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

		
		
		linkedView = new MOMLUIBaseSeekBar$MOMLUISeekBar(this, uiView, bm, bmBackground, bmHandle);
		viewLayout.addView(linkedView);
		
		// Touches on the surrounding layout go to a SeekBarTouchListener, separate from the inner
		// view's own touch handling.
		viewLayout.setOnTouchListener(new SeekBarTouchListener(this));
		
		uiView.addView(viewLayout);
	}
}
