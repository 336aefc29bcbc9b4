package org.fenmevex.moml.framework.pub.ui;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
	 * Returns null when the asset cannot be opened or decoded; the seek bar view later calls
	 * getNinePatchChunk on it, so a missing asset fails there.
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
		if (linkedView instanceof MOMLUIBaseProgressBar$MOMLUISeekBar)
		{
			((MOMLUIBaseProgressBar$MOMLUISeekBar)linkedView).setProgressColorFilter(color);
		}
	}

	public void onCreate() {
		FrameLayout viewLayout = new FrameLayout(uiView.getContext());

		Bitmap bm = null;
		Bitmap bmBackground = null;
		
		
		// A null style or "android" takes the Android images; every other style takes the iOS
		// images.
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

		linkedView = new MOMLUIBaseProgressBar$MOMLUISeekBar(this, uiView, bm, bmBackground);
		viewLayout.addView(linkedView);
		
		uiView.addView(viewLayout);

	}
}
