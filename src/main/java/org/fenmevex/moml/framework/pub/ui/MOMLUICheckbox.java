/*
 * Implements a checkbox control that hands drawing and checked state to one of three
 * CheckboxToggle kinds and hands text styling to a CheckboxTextStyler. getToogle creates the
 * toggle lazily on first use and keeps it. The kind it picks depends on the style value and on
 * whether defaultImg is set at that moment, so setMOMLAttribute applies style before its first
 * getToogle call. Each attribute is forwarded to the toggle or the styler only when
 * isUpdateNeedAttr reports it, and images pass through the toggle before the base class stores
 * them.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.CompoundButton;

import org.fenmevex.moml.core.framework.StateListDrawableFactory;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.NativeCheckboxToggle;
import org.fenmevex.moml.core.framework.ImageCheckboxToggle;
import org.fenmevex.moml.core.framework.CheckboxTextStyler;
import org.fenmevex.moml.core.framework.IosCheckboxToggle;
import org.fenmevex.moml.core.framework.CheckboxToggle;
import org.fenmevex.moml.core.framework.TextStyler;
import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLUICheckbox extends BaseControl {
	/**
	 * Created once by getToogle and never replaced, so a later style or defaultImg change does not
	 * switch the toggle kind.
	 */
	private CheckboxToggle toggle = null;
	/**
	 * "iOS" only for an exact "iOS" style value and "android" otherwise; it stays null until a
	 * style is applied.
	 */
	private String platform = null;

	public static ObjectApiInfo objApiInfo = null;
	private TextStyler fontHandler;

	/*****************
	 * Constructor
	 *****************/
	public MOMLUICheckbox(MOMLContext momlContext, MOMLUIFrameLayout superView, DocumentNode uiElement) {
		super(momlContext, superView, uiElement);
		fontHandler = new CheckboxTextStyler(this, this);
	}

	/**
	 * Any value other than exactly "iOS", including null, selects "android"; the getToogle call
	 * then creates the toggle if none exists yet.
	 */
	private void applyStyle(String value) {
		if (MOMLMisc.isEqual(value, "iOS"))
			platform = "iOS";
		else
			platform = "android";

		getToogle();
	}

	@Override
	protected void setMOMLAttribute() {
		if (isUpdateNeedAttr("style")) {
			String value = parseLayoutAttrScript("style");
			applyStyle(value);
		}

		// Makes sure the toggle and its view exist before the base attributes are applied.
		CheckboxToggle toggleType = getToogle();
		toggleType.getView();

		super.setMOMLAttribute();

	    // The deprecated fontColor is copied into textColor before textColor is read below.
	    copyDeprecatedAttr( "fontColor", "textColor" );

		if (isUpdateNeedAttr("defaultImg")) {
			toggleType = getToogle();

			String defaultImg = parseLayoutAttrScript("defaultImg");
			String pressedImg = parseLayoutAttrScript("pressedImg");
			String checkedImg = parseLayoutAttrScript("checkedImg");
			String pressedCheckedImg = parseLayoutAttrScript("pressedCheckedImg");

			// The four image values are only resolved here; the toggle's updateImages does the
			// actual image refresh.
			toggleType.updateImages();
		}

		if (isUpdateNeedAttr("text"))
			getToogle().setText(parseLayoutAttrScript("text"));
		if (isUpdateNeedAttr("textColor"))
			setTextColor(parseLayoutAttrScript("textColor"));
		if (isUpdateNeedAttr("pressedTextColor"))
			setPressedTextColor(parseLayoutAttrScript("pressedTextColor"));
		if (isUpdateNeedAttr("fontSize")) {
			getToogle().setFontSize(parseLayoutAttrScript("fontSize"));
		}
		if (isUpdateNeedAttr("fontFace")) {
			setFontFace(parseLayoutAttrScript("fontFace"));
		}
		if (isUpdateNeedAttr("selected")) {
			setSelected(MOMLMisc.parseBoolean(parseLayoutAttrScript("selected")));
		}
	}

	@Override
	protected final String getDefaultAttrValue(String attributeName) {
		if (attributeName.equals("fontSize")) {
			return "14";
		} else if (attributeName.equals("padding")) {
			return "auto";
		} else if (attributeName.equals("selected")) {
			return "false";
		} else {
			return super.getDefaultAttrValue(attributeName);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Lets the toggle lay out its own parts after the base layout has set this control's
		// bounds.
		toggle.updateLayout();
	}

	
    @Override
    public void onRatioChanged() {
        super.onRatioChanged();
        getToogle().setFontSize(getAttrValue("fontSize"));
    }
	
	/**
	 * iOS style without a defaultImg gives IosCheckboxToggle. A defaultImg gives
	 * ImageCheckboxToggle on either platform. Anything else, including an unset style, gives
	 * NativeCheckboxToggle.
	 */
	public CheckboxToggle getToogle() {
		if (toggle == null) {
			boolean defualtImg = MOMLMisc.isNotEmpty((String) getAttrValue("defaultImg"));

			if ((platform != null) && platform.equals("iOS") && !defualtImg)
				toggle = new IosCheckboxToggle(this);
			else if (defualtImg) // Default image exists.
				toggle = new ImageCheckboxToggle(this);
			else
				toggle = new NativeCheckboxToggle(this);
		}

		return toggle;
	}

	@Override
	public void setSelected(boolean bSelected) {
		setAttrValue("selected", (bSelected) ? "true" : "false");
		getToogle().setChecked(bSelected);
	}

	public void setFontFace(String fontFace)
	{
		fontHandler.setFontFamily(fontFace);
	}

	public void setTextColor(String color)
	{
		fontHandler.setTextColor(color);
	}

	public void setPressedTextColor(String color)
	{
		fontHandler.setPressedTextColor(color);
	}

	public String getSelected() {
		boolean bSelected = getToogle().isChecked();

		return (bSelected) ? "true" : "false";
	}

	@Override
	public float getMOMLAutoSize(int type) {
		CheckboxToggle toogle = getToogle();
		if (toogle == null)
			return super.getMOMLAutoSize(type);
		return toogle.getAutoSize(type);
	}

	@Override
	public void updateImage(String attrName, Drawable drawable, String resPath) {
		super.preUpdateImage(attrName, (drawable != null) ? toggle.prepareDrawable(attrName, drawable) : drawable);

		View chkBox = (View) toggle.getView();
		if (chkBox != null) {
			if (chkBox instanceof CompoundButton) {
				StateListDrawableFactory factory = new StateListDrawableFactory();
                StateListDrawable cb_dw = factory.createStateList(defaultDw, pressedDw, checkedDw, pressedCheckedDw);
				((CompoundButton) chkBox).setButtonDrawable(cb_dw);
			}
		}

		super.postUpdateImage(attrName, resPath);
	}

	/**
	 * Built once and shared. Entries with a second name map an old property to its replacement, as
	 * fontColor to textColor and fontShadow to textShadow.
	 */
	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo("CHECKBOX", "1.1.4", "1.0.0", "", MOMLUICheckbox.class.getSuperclass());

			// Property
			objApiInfo.registerProperty("selected", null, "1.1.0", "1.1.0", "");
			objApiInfo.registerProperty("checkedImg", null, "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("pressedCheckedImg", null, "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("fontShadow", "textShadow", "1.1.0.hidden", "1.1.0", "1.1.4");
			objApiInfo.registerProperty("textShadow", null, "1.1.4.hidden", "1.1.4","");
			objApiInfo.registerProperty("fontSize", null, "1.0.0.hidden", "1.0.0", "");
			objApiInfo.registerProperty("fontColor", "textColor", "1.0.0.hidden", "1.0.0", "1.1.4");
			objApiInfo.registerProperty("textColor", null, "1.1.4.hidden", "1.1.4","");
			objApiInfo.registerProperty("pressedTextColor", null, "1.1.4.hidden", "1.1.4", "");
			objApiInfo.registerProperty("fontFace", null, "1.1.2.hidden", "1.1.2", "");
			objApiInfo.registerProperty("textAlign", null, "1.0.0.hidden", "1.0.0", "");
			objApiInfo.registerProperty("fontStyle", null, "1.0.0.hidden", "1.0.0", "");

			// Virtual Property
			objApiInfo.registerProperty("text", null, "1.0.0.hidden", "1.0.0","");
		}

		return objApiInfo;
	}
}
