/*
 * Slider control whose value and look live in a SeekBarHelper created lazily on first use.
 * setMOMLAttribute picks the style, then sets max, progress and progress colour from script-parsed
 * attributes; the public setters update the helper and write the attribute back only when the
 * helper accepts the change.
 */
package org.fenmevex.moml.framework.pub.ui;

import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.SeekBarHelper;
import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.util.MOMLColor;

public class MOMLUISeekBar extends BaseControl{
	private String styleName;

	private SeekBarHelper seekBarHelper;
	public static ObjectApiInfo objApiInfo = null;
	
	public MOMLUISeekBar(MOMLContext momlContext, MOMLUIFrameLayout superView, DocumentNode uiElement) {
		super(momlContext, superView, uiElement); 
	}
	
	private void applyStyle(String value) {		
		// Only the exact string "iOS" selects that style; anything else is treated as android,
		// where defaultImg is used as a plain background colour when it parses as one.
		if (value.equals("iOS")) {
			styleName = "iOS";
		} else {
			styleName = "android";
			String bkColor = getAttrValue("defaultImg"); 
			if (bkColor != null && MOMLColor.isColor(bkColor)) {
				this.setBackgroundColor(MOMLColor.parseColor(bkColor));
			}
		}
		// Creates the helper now that styleName is set, so it is built with this style.
		this.getSeekBarHelper();
	}
	
	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo("SLIDER", "1.1.2",				
					"1.0.2", "", MOMLUISeekBar.class.getSuperclass());
			objApiInfo.registerProperty("progress", null, "1.0.2",
						"1.0.2", "");
			objApiInfo.registerProperty("max", null, "1.1.2",
					"1.1.2", "");
		}
		return objApiInfo;
	}
	
	@Override
	protected final String getDefaultAttrValue(String attr) {
		// The style attribute defaults to android.
		if(attr.equals("style")){return "android";}
		return super.getDefaultAttrValue(attr);
	}

	public int getProgress() {
		return getSeekBarHelper().getProgress();
	}
	
	public SeekBarHelper getSeekBarHelper() {
		if (this.seekBarHelper == null) {
			// styleName is null if this runs before applyStyle.
			this.seekBarHelper = new SeekBarHelper(this, styleName);
		}
		return this.seekBarHelper;
	}

	@Override
	protected void setMOMLAttribute() {
		super.setMOMLAttribute();
		applyStyle(getAttrValue("style"));
		String maxValue = parseLayoutAttrScript("max");
		String progress = parseLayoutAttrScript("progress");
		// A missing or empty max and progress both default to 100, so an unconfigured slider
		// starts full; a non-numeric value throws NumberFormatException.
		if(maxValue!=null && !maxValue.equals("")){
			getSeekBarHelper().setMax(Integer.parseInt(maxValue));
		}else
			getSeekBarHelper().setMax(100);
		if(progress!=null && !progress.equals("")){			
			getSeekBarHelper().setProgress(Integer.parseInt(progress));
		}else
			getSeekBarHelper().setProgress(100);
		getSeekBarHelper(); 
		String colorValue = parseLayoutAttrScript("progressImg");
		setProgressImg(colorValue);
	}
	
	public void setMax(int max) {
		// The attribute is written back only when the helper reports that the change was accepted.
		if (getSeekBarHelper().setMax(max)) {
			setAttrValue("max", String.valueOf(max));
		}
	}

	public void setProgress(int progress) {
		if (getSeekBarHelper().setProgress(progress)) {
			setAttrValue("progress", String.valueOf(progress));
		}
	}
	
	public void setProgressImg(String colorValue) {
		// The attribute is stored as given, but the colour reaches the helper only when it parses
		// as a colour.
		setAttrValue("progressImg", colorValue);
		if(MOMLColor.isColor(colorValue))
			this.getSeekBarHelper().setProgressColor(MOMLColor.parseColor(colorValue));
	}
}
