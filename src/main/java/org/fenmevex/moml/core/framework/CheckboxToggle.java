/*
 * Defines what each toggle kind fills in, plus one shared step, updateLayout, run after the
 * control is laid out. Subclasses reach the control through the protected checkbox field, which is
 * set once in the constructor. updateLayout calls getView, so it may be the call that makes the
 * view and adds it.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.drawable.Drawable;
import android.view.View;

import org.fenmevex.moml.framework.pub.ui.MOMLUICheckbox;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * The view that shows a check box control and holds its checked state: an Android check box
 * (NativeCheckboxToggle), one drawn by the control's images (ImageCheckboxToggle), or a sliding
 * switch for the "iOS" style (IosCheckboxToggle). MOMLUICheckbox chooses one and hands its
 * text, font size, images and layout to it.
 */
public abstract class CheckboxToggle {
	protected MOMLUICheckbox checkbox;

	protected CheckboxToggle(MOMLUICheckbox checkbox) {
		this.checkbox = checkbox;
	}

	/** The toggle's view, made and added to the control on the first call. */
	public abstract View getView();

	public abstract boolean isChecked();

	public abstract void setChecked(boolean checked);

	public abstract void setText(String text);

	/** The font size in document units ("14"), scaled like the control. */
	public abstract void setFontSize(String fontSize);

	/** Loads the control's state images (defaultImg, pressedImg, checkedImg, pressedCheckedImg). */
	public abstract void updateImages();

	/** The state image as the toggle shows it, made from the loaded image of the attribute. */
	public abstract Drawable prepareDrawable(String attrName, Drawable drawable);

	/** The width (type 2) or height (type 3) the control takes with an "auto" layout value. */
	public abstract float getAutoSize(int type);

	/**
	 * Called when the control was laid out. The control has no view of its own to take its
	 * padding, so a padding other than "auto" is given to the toggle's view here.
	 */
	public void updateLayout() {
		View view = getView();
		// A null from splitPaddings leaves the view's padding untouched; otherwise entries 0 to 3
		// are taken in setPadding's order: left, top, right and bottom.
		String[] paddings = MOMLMisc.splitPaddings(checkbox.getAttrValue("padding"));
		if (view != null && paddings != null) {
			float wRatio = checkbox.getParentWidthRatio();
			float hRatio = checkbox.getParentHeightRatio();
			// Horizontal entries scale by the parent width ratio and vertical ones by the height
			// ratio, and the int cast truncates: entries 10, 5, 10, 5 with ratios 1.5 and 1.25
			// give 15, 6, 15, 6 pixels.
			view.setPadding((int) (MOMLMisc.toFloat(paddings[0]) * wRatio), (int) (MOMLMisc.toFloat(paddings[1]) * hRatio),
					(int) (MOMLMisc.toFloat(paddings[2]) * wRatio), (int) (MOMLMisc.toFloat(paddings[3]) * hRatio));
		}
	}
}
