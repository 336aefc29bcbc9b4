/*
 * An image control that can size itself from the pixel dimensions of its defaultImg when the auto
 * size mode is 1, 2 or 3. getMOMLAutoSize reads only the image bounds and falls back to the base
 * class whenever no size was computed. setDefaultImg asks for a new layout in those modes, but not
 * while onLayout is running, and updateImage shows defaultDw and then lets the base class finish.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.FileUtil;
import org.fenmevex.moml.core.framework.ResettableStream;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLUIImage extends BaseControl
{
	public static ObjectApiInfo			objApiInfo;

	public MOMLUIImage(MOMLContext momlContext, MOMLUIFrameLayout superView, DocumentNode uiElement)
	{
		super(momlContext, superView, uiElement);
	}

	/**
	 * get object api info. (static)
	 */
	public static ObjectApiInfo getObjectApiInfo()
	{
		if (objApiInfo == null)
		{
			objApiInfo = ObjectApiInfo.createObjectApiInfo("IMAGE","1.0.0", "1.0.0", "", MOMLUIImage.class.getSuperclass());
		}

		return objApiInfo;
	}

	/* (non-Javadoc)
	 * @see org.fenmevex.moml.core.framework.BaseControl#getDefaultAttrValue(java.lang.String)
	 */
	@Override
	protected final String getDefaultAttrValue(String attributeName)
	{
		return null;
	}

	
	/* (non-Javadoc)
	 * @see org.fenmevex.moml.core.framework.BaseControl#setMOMLAttribute()
	 */
	@Override
	protected void setMOMLAttribute()
	{
		super.setMOMLAttribute();
		int fnCallType = this.getFunctionCallType();
		
		// When bit 4 of the function call type is clear, the image view gets the touch listener.
		if((fnCallType & 4) == 0)
		{
			// top object touch 설정 추가
			this.setTouchListener(getImgView());
		}
	}

	/**
	 * Set only for the duration of super.onLayout, so that setDefaultImg called during layout does
	 * not request another layout pass.
	 */
	private boolean inLayout;
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		inLayout = true;
		super.onLayout(changed, l, t, r, b);
		inLayout = false;
	}
	

	@Override
	public void setDefaultImg(String strSrc)
	{
		if (!inLayout)
		{
			int aSizeAttr = this.getAutoSizeMode();
	
			// auto size modes 1, 2 and 3 depend on the image size
			if (aSizeAttr == 1 
				|| aSizeAttr == 2
				|| aSizeAttr == 3)
			{
				invalidateMomlLayout();
			}
		}
		
		super.setDefaultImg(strSrc);
	}
	
	/**
	 * @see org.fenmevex.moml.core.framework.BaseControl#getMOMLAutoSize(int)
	 */
	@Override
	public float getMOMLAutoSize(int sizeType) {

		String imageSrc = MOMLMisc.resolvePath(this.uiElement.getRelativePath(), this.getAttrValue("defaultImg"));
		float newAutoSize = -1.f;

		if (MOMLMisc.isNotEmpty(imageSrc)) {
			int autoSizingAttr;
			// StrictMode is relaxed for this synchronous resource read and the previous policy is
			// put back at the end of the block.
			StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy(); 

			StrictMode.setThreadPolicy(
					new StrictMode.ThreadPolicy.Builder()
					.permitAll()
					.build()); 

			InputStream in = getMomlContext().getResFileManager().getResource(imageSrc);
			if (in != null) {
				BitmapFactory.Options bmrOptions = new BitmapFactory.Options();
				// Decodes only the width and height into outWidth and outHeight, without
				// allocating pixels.
				bmrOptions.inJustDecodeBounds = true;

				BufferedInputStream bis = new BufferedInputStream(new ResettableStream(in));

				try {
					BitmapFactory.decodeStream(bis, null, bmrOptions);
				} finally {
					FileUtil.closeQuietly(bis);
					FileUtil.closeQuietly(in);
				}

				int imageW = bmrOptions.outWidth;
				int imageH = bmrOptions.outHeight;

				// size type 2 is the width, 3 the height
				if ((autoSizingAttr = this.getAutoSizeMode()) == 3) {
					if (sizeType == 2) {
						newAutoSize = (float)imageW / this.getParentWidthRatio();
					} else if(sizeType == 3) {
						newAutoSize = (float)imageH / this.getParentHeightRatio();
					}
				} else if (autoSizingAttr == 1) {
					// Mode 1 keeps the image aspect ratio from the layout height: layoutValues[3]
					// 50, imageW 200, imageH 100 and ratio 1 give 50*200/100 = 100.
					if (sizeType == 2) {
						int[] layoutValues = this.getMomlUpdateLayoutValues();
						newAutoSize = (float)(layoutValues[3] * ((float)imageW / (float)this.getParentWidthRatio()))/imageH;
					}
				} else if (autoSizingAttr == 2){
					if (sizeType == 3) {  //height의 값을 구하여 준다.
						int[] layoutValues = this.getMomlUpdateLayoutValues();
						newAutoSize = (float)(layoutValues[2] * ((float)imageH / (float)this.getParentHeightRatio()))/imageW;
					}
				}
			}
			StrictMode.setThreadPolicy(oldPolicy); 
		}

		// Written as !(>= 0) so that NaN falls back to the base class, as does -1 from the mode
		// and size-type combinations that compute nothing.
		if (!(newAutoSize >= 0)) {
			newAutoSize = super.getMOMLAutoSize(sizeType);
		}

		return newAutoSize;
	}

	
	public void imageFilter(String filterName)
	{
	}
	
	@Override
	public void updateImage(String img_req_key, Drawable img, String aScale)
	{
		super.preUpdateImage(img_req_key, img);

		// Shows defaultDw, a base-class field, rather than the img argument, which has already
		// gone to preUpdateImage.
		getImgView().setBackgroundDrawable(defaultDw);
		
		initAutoWidthHeight(getImgView());
		
		super.postUpdateImage(img_req_key, aScale);
	}

}
