/*
 * Button that draws its default and pressed backgrounds as rounded bitmaps, from gradient colours
 * or from loaded images, and sets them as a pressed/unpressed state list on its image view.
 * updateImage does this work between the superclass's preUpdateImage and postUpdateImage, reading
 * roundValue, roundRect, gradient and the two filter types from attributes on each call. Bitmaps
 * are sized to the control's current MOML width and height, and the last ones built stay in
 * fields.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.PressedDrawable;
import org.fenmevex.moml.core.framework.ShapeDrawer;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLUIShapeButton extends MOMLUIButton {
	private ShapeDrawer shapeDrawer = null;
	private MOMLContext momlContext = null;
	private String roundRadius = "0";
	private String[] cornerValues = { "true", "true", "true", "true" }; 
	private Bitmap defaultBitmap = null;
	private Bitmap defaultRoundedBitmap = null;
	private Bitmap pressedBitmap = null;
	private Bitmap pressedRoundedBitmap = null;

	public MOMLUIShapeButton(MOMLContext momlContext, MOMLUIFrameLayout superView, DocumentNode uiElement) {
		super(momlContext, superView, uiElement);
		// With a defaultImg the control view's own background is cleared to transparent, so only
		// the drawn shape shows.
		if (uiElement.getAttrValue("defaultImg") != null) {
			this.getCtrlView().setBackgroundColor(0);
		}
		shapeDrawer = new ShapeDrawer(this.getWindowContext());
		this.momlContext = momlContext;
	}
	
	/** 按分隔符拆分字符串 **/
	private static String[] splitString(String str, String tag) {
		return str.split(tag);
	}
	
	@Override
	protected final void onInitialUpdate() {
		super.onInitialUpdate();
	}

	@Override
	public void setOnClickListener(android.view.View.OnClickListener listener) {
		// Clicks are attached to the control view, not to this wrapper.
		this.getCtrlView().setOnClickListener(listener);
	}

	@Override
	public void updateImage(String attr, android.graphics.drawable.Drawable dw, String url) {
		super.preUpdateImage(attr, dw);
		// Without a pressedImg, the pressed state is the default bitmap darkened by a
		// LightingColorFilter: each channel is multiplied by 0xCC/0xFF, so 200 becomes 160, and
		// blue gains 1.
		if (attr.equals("defaultImg") && !MOMLMisc.isNotEmpty(getAttrValue("pressedImg")) && dw instanceof BitmapDrawable) {
			   Bitmap pressedBitmap = ((BitmapDrawable) dw).getBitmap();
			   BitmapDrawable drawable = new BitmapDrawable(getResources(), pressedBitmap);
			   LightingColorFilter lightingColorFilter = new LightingColorFilter(0xFFCCCCCC, 0x000001);
			   drawable.setColorFilter(lightingColorFilter);  
			   this.pressedDw = new PressedDrawable(drawable); 			
		}	
		// An empty or missing roundValue keeps the previous radius, which starts at "0".
		if(getAttrValue("roundValue") != null && !getAttrValue("roundValue").isEmpty()){
			roundRadius = getAttrValue("roundValue");
		}
		
		String defaultFilterType = getAttrValue("defaultFilterType"); 
		String pressedFilterType = getAttrValue("pressedFilterType"); 
		String gradientValue = getAttrValue("gradient");
		if (getAttrValue("roundRect") != null) {
			// roundRect is split on commas into the per-corner flags passed to roundBitmap;
			// without it all four stay "true".
			cornerValues = splitString(getAttrValue("roundRect"), ",");
		}
		StateListDrawable stateDw = null;
		
		String defaultImgPath = getAttrValue("defaultImg");
		// An empty defaultImg is treated as absent, so charAt(0) below is never called on an empty
		// string.
		if (defaultImgPath != null && defaultImgPath.isEmpty()) {defaultImgPath = null;}
		String pressedImgPath = getAttrValue("pressedImg");
		CallContext ctx = new CallContext(this);
		// Nothing is rebuilt until both the default and pressed drawables exist; until then
		// stateDw stays null and the background is left as it was.
		if (defaultDw != null && pressedDw != null) {		
			// A value starting with '#' is taken as a colour and drawn as a gradient sized to the
			// control.
			if ((defaultImgPath != null) && (defaultImgPath.charAt(0) == '#')) { 
				if (pressedImgPath == null || pressedImgPath.isEmpty()) {					
					// With no pressedImg the pressed state uses the same colour as the default.
					pressedImgPath = defaultImgPath;
				}
				GradientDrawable gradient = ShapeDrawer.createGradientDrawable(defaultImgPath, gradientValue);
				defaultBitmap = ShapeDrawer.drawableToBitmap(gradient, (int) this.getMOMLWidth(ctx), (int) this.getMOMLHeight(ctx));
				// Gradient bitmaps are rounded with no filter type; only image-based bitmaps get
				// defaultFilterType or pressedFilterType.
				defaultRoundedBitmap = shapeDrawer.roundBitmap(defaultBitmap, roundRadius, cornerValues, null);
				if (pressedImgPath.charAt(0) == '#') { 
					GradientDrawable gradient_pressed = ShapeDrawer.createGradientDrawable(pressedImgPath, gradientValue);
					pressedBitmap = ShapeDrawer.drawableToBitmap(gradient_pressed, (int) this.getMOMLWidth(ctx), (int) this.getMOMLHeight(ctx));
					pressedRoundedBitmap = shapeDrawer.roundBitmap(pressedBitmap, roundRadius,cornerValues, null);					
				} else { 
					pressedBitmap = ShapeDrawer.drawableToBitmap(pressedDw, (int) this.getMOMLWidth(ctx), (int) this.getMOMLHeight(ctx));
					pressedRoundedBitmap = shapeDrawer.roundBitmap(pressedBitmap, roundRadius,cornerValues, pressedFilterType);			
				}
				stateDw = ShapeDrawer.createStateListDrawable(defaultRoundedBitmap, pressedRoundedBitmap);
			} else {
				defaultBitmap = ShapeDrawer.drawableToBitmap(defaultDw, (int) this.getMOMLWidth(ctx), (int) this.getMOMLHeight(ctx));
				defaultRoundedBitmap = shapeDrawer.roundBitmap(defaultBitmap, roundRadius,cornerValues, defaultFilterType);
				
				// Here pressedImg may be null or empty, so both are checked before charAt(0).
				if (pressedImgPath != null && !pressedImgPath.isEmpty() && pressedImgPath.charAt(0) == '#') { 
					GradientDrawable gradient_pressed = ShapeDrawer.createGradientDrawable(pressedImgPath, gradientValue);
					pressedBitmap = ShapeDrawer.drawableToBitmap(gradient_pressed, (int) this.getMOMLWidth(ctx), (int) this.getMOMLHeight(ctx));
					pressedRoundedBitmap = shapeDrawer.roundBitmap(pressedBitmap, roundRadius,cornerValues, null);
					
				} else { 
					pressedBitmap = ShapeDrawer.drawableToBitmap(pressedDw, (int) this.getMOMLWidth(ctx), (int) this.getMOMLHeight(ctx));
					pressedRoundedBitmap = shapeDrawer.roundBitmap(pressedBitmap, roundRadius,cornerValues, pressedFilterType);
				}
				stateDw = ShapeDrawer.createStateListDrawable(defaultRoundedBitmap, pressedRoundedBitmap);
			}
		}

		if (stateDw != null) {
			this.getImgView().setBackgroundDrawable(stateDw);
		}
		super.postUpdateImage(attr, url);
	}

}
