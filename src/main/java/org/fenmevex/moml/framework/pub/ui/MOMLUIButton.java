/*
 * Builds a clickable button on top of the label control. The view is a ButtonView, created lazily
 * to fill the base group view. Button defaults center the text and pad it by 5 on each side. Each
 * image update produces a state-list background, and when a default image is set without a
 * pressedImg attribute, a darkened copy of its bitmap becomes the pressed image.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import org.fenmevex.moml.core.framework.ButtonStateFactory;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.ButtonView;
import org.fenmevex.moml.core.framework.PressedDrawable;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLUIButton extends MOMLUILabel {

	public static ObjectApiInfo objApiInfo;

	/**
	 * 생성자
	 */
	public MOMLUIButton(MOMLContext momlContext, MOMLUIFrameLayout superView, DocumentNode uiElement) {
		super(momlContext, superView, uiElement);
	}
	
	public static ObjectApiInfo getObjectApiInfo() {
		if(objApiInfo == null) {
			// Created on first call and cached in the static field; the superclass is passed along
			// with the control name.
			objApiInfo = ObjectApiInfo.createObjectApiInfo("BUTTON", "1.1.0", "1.0.0", "", MOMLUIButton.class.getSuperclass());
		}
		
		return objApiInfo;
	}
	
	@Override
	protected final String addTextAlignDefault(String txtAlign) {
		// A plain center value already covers both axes, so nothing is appended; otherwise each
		// axis that has no value gets its centered default. For example "left" becomes
		// "left|vCenter" and "top" becomes "top|hCenter".
		if(!MOMLMisc.containsValue(txtAlign, "center")) {
			
			if(!MOMLMisc.containsValue(txtAlign, "hCenter") && !MOMLMisc.containsValue(txtAlign, "left") && !MOMLMisc.containsValue(txtAlign, "right")) {
				txtAlign += "|hCenter";
			}
			
			if(!MOMLMisc.containsValue(txtAlign, "vCenter") && !MOMLMisc.containsValue(txtAlign, "top") && !MOMLMisc.containsValue(txtAlign, "bottom")) {
				txtAlign += "|vCenter";
			}
		}
		
		return txtAlign;
	}


	@Override
	public Button getCtrlView() {
		// Built only once; the nested getCtrlView calls below return the view just stored, since
		// ctrlView is no longer null by then.
		if(ctrlView == null) {
			ctrlView = new ButtonView(this, getWindowContext());
			
			getBaseGroupView().addView(ctrlView);
			
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			
			getCtrlView().setLayoutParams(layoutParams);
			getCtrlView().setIncludeFontPadding(false);
			getCtrlView().setFocusable(true);
		}
		
		return (Button) ctrlView;
	}	
	
	@Override
	protected final String getDefaultAttrValue(String attrName) {
		String ret = null;

		if(attrName.equals("textAlign")) {
			ret = "center";
		} else if (attrName.equals("padding")) {
			ret = "5,5,5,5";
		} else {
			ret = super.getDefaultAttrValue(attrName);
		}
		
		return ret;
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener clickListener) {
		getCtrlView().setOnClickListener(clickListener);
	}

	@Override
	public void updateImage(String attrName, Drawable dw, String fileName) {
		super.preUpdateImage(attrName, dw);
		
		ButtonStateFactory factory = new ButtonStateFactory();
		
		// Only a defaultImg update with no pressedImg attribute derives a pressed image; an
		// explicitly given pressed image is left as it is.
		if(attrName.equals("defaultImg") && !MOMLMisc.isNotEmpty(getAttrValue("pressedImg"))) {
			if (dw instanceof BitmapDrawable) {
				BitmapDrawable bw = (BitmapDrawable)dw;
				BitmapDrawable bwcf = new BitmapDrawable(bw.getBitmap());
				
				// Each color channel is scaled by 0xCC/0xFF, about 80 percent, so a white channel
				// of 255 becomes 204, and 1 is added to blue.
				bwcf.setColorFilter(new LightingColorFilter(0xFFCCCCCC, 0x00000001));
				
	    		pressedDw = new PressedDrawable(bwcf);
			}
			
			// Clearing the default image also drops the derived pressed image, so no stale copy
			// stays in the state list.
			if(dw == null) {
				pressedDw = null;	
			}	    
		}
		
		// The state list combines whatever defaultDw and pressedDw hold at this moment, so it is
		// rebuilt on every image update.
		StateListDrawable sdw = ButtonStateFactory.createStateDrawable(defaultDw, pressedDw);
		
		getImgView().setBackgroundDrawable(sdw);
		
		super.postUpdateImage(attrName, fileName);
	}
}
