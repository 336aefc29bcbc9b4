/*
 * Image control that draws its defaultImg with rounded corners. updateImage chooses one of three
 * paths: a value starting with '#' is drawn as a gradient bitmap at the control's MOML size, any
 * other non-empty value rounds the loaded drawable with the filterType attribute, and no value
 * shows the loaded drawable unrounded. imageFilter later reapplies rounding with a new filter,
 * using the radius and corner flags saved by the last updateImage.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.ShapeDrawer;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

public class MOMLUIShapeImage extends MOMLUIImage {

	private ShapeDrawer shapeDrawer = null;
	private MOMLContext momlContext = null;
	private String roundRadius = "0";
	private String[] cornerValues = { "true", "true", "true", "true" };
	private Bitmap bitmap = null;
	private Bitmap roundedBitmap = null;
	/**
	 * defaultImg from the last updateImage, with empty stored as null; imageFilter uses it to tell
	 * a colour from an image.
	 */
	private String defaultImgPath2 = null;
	public static ObjectApiInfo objApiInfo = null;
	
	public MOMLUIShapeImage(MOMLContext momlContext, MOMLUIFrameLayout superView, DocumentNode uiElement) {
		super(momlContext, superView, uiElement);
		shapeDrawer = new ShapeDrawer(this.getWindowContext());
		this.momlContext = momlContext;
	}
	
	/** 按分隔符拆分字符串 **/
	private static String[] splitString(String str, String tag) {
		return str.split(tag);
	}
	
	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo("SHAPEIMAGE", "1.1.2",
					"1.1.2", "", MOMLUIShapeImage.class.getSuperclass());
			objApiInfo.registerMethod("imageFilter",
					null, 1, "1.1.2", "1.1.2", "");
		}
		return objApiInfo;
	}
	
	/**
	 * Builds a state list that shows bmp2 while pressed and bmp otherwise.
	 */
	public StateListDrawable bitmapImageChange(Bitmap bmp, Bitmap bmp2) {
		BitmapDrawable defaultDw = new BitmapDrawable(bmp);
		BitmapDrawable pressedDw = new BitmapDrawable(bmp2);
		StateListDrawable bd = new StateListDrawable();
		bd.addState(new int[] { android.R.attr.state_pressed }, pressedDw); // 状态0
		bd.addState(new int[] { -android.R.attr.state_pressed }, defaultDw); // 状态1
		return bd;
	}

	@Override
	public void imageFilter(String filterType) {
		// Colour backgrounds and a missing defaultImg ignore the filter; only a loaded image is
		// rounded again.
		if (defaultImgPath2 != null && defaultImgPath2.charAt(0) != '#') {			
			Drawable dw = shapeDrawer.roundDrawable(defaultDw,roundRadius, cornerValues, filterType);
			this.getImgView().setBackgroundDrawable(dw);
		}
	}
	
	@Override
	public void updateImage(String attr, Drawable dw, String url) {
	   super.preUpdateImage(attr, dw);
	  if(getAttrValue("roundValue") != null && !getAttrValue("roundValue").isEmpty()){roundRadius = getAttrValue("roundValue");};
	  String attrs = getAttrValue("filterType"); 		
	   if (getAttrValue("roundRect") != null) {cornerValues = splitString(getAttrValue("roundRect"), ",");}		  
	  defaultImgPath2 = getAttrValue("defaultImg");	
	  // Empty becomes null so charAt(0) below is never called on an empty string.
	  if (defaultImgPath2 != null && defaultImgPath2.isEmpty()) {defaultImgPath2 = null;}
	  String gradientValue = getAttrValue("gradient");
      CallContext ctx = new CallContext(this);	
      if ((defaultImgPath2 != null) && (defaultImgPath2.charAt(0) == '#')) {
	   GradientDrawable gradient = ShapeDrawer.createGradientDrawable(defaultImgPath2, gradientValue);	
       bitmap = ShapeDrawer.drawableToBitmap(gradient, (int) this.getMOMLWidth(ctx), (int) this.getMOMLHeight(ctx));
 	   roundedBitmap = shapeDrawer.roundBitmap(bitmap,roundRadius, cornerValues, null);
 	   BitmapDrawable dw1 = new BitmapDrawable(this.getResources(), roundedBitmap);
 	   this.getImgView().setBackgroundDrawable(dw1);
      } else if (defaultImgPath2 != null && defaultImgPath2.charAt(0) != '#') {
        // If the image has not loaded yet, the background is left unchanged.
        if (defaultDw != null) {    	      
         Drawable dw1 = shapeDrawer.roundDrawable(defaultDw,roundRadius, cornerValues, attrs);
         this.getImgView().setBackgroundDrawable(dw1);
        }
      } else {
     	this.getImgView().setBackgroundDrawable(defaultDw);
      }
	    this.initAutoWidthHeight(this.getImgView());
	    super.postUpdateImage(attr, url);
	}
	
}
