/*
 * Replaces the check box's normal rendering with a MOMLBaseSwitch that is built on first use.
 * getView creates the switch, registers this object as its change listener and sets the switch as
 * the control's touch listener. The checked state lives in the switch's selected flag, and every
 * change the switch reports is copied into the control's "selected" attribute. The text, font-size
 * and image hooks do nothing, and drawables pass through unchanged.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.drawable.Drawable;
import android.view.View;

import org.fenmevex.moml.framework.pub.ui.MOMLBaseSwitch;
import org.fenmevex.moml.framework.pub.ui.MOMLUICheckbox;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * The "iOS" style of a check box: a sliding on/off switch (MOMLBaseSwitch) centred in the
 * control, drawn by the framework's own switch images. It shows no text and no control images.
 * Sliding or tapping it switches it and then runs the control's "onClick"; the "selected"
 * attribute follows the switch.
 */
public final class IosCheckboxToggle extends CheckboxToggle implements SwitchCheckedChangeListener {
	private MOMLBaseSwitch view;

	public IosCheckboxToggle(MOMLUICheckbox checkbox) {
		super(checkbox);
	}

	@Override
	public View getView() {
		// Built once and then reused. Every method here reaches the switch through getView, so the
		// switch exists before it is used.
		if (view == null) {
			// The switch adds its own layout to the control.
			view = new MOMLBaseSwitch(checkbox);
			view.setCheckedChangeListener(this);
			// Its touch listener clicks the switch view when the user switched it.
			checkbox.setTouchListener(view);
		}
		return view;
	}

	@Override
	public void onCheckedChanged(SwitchThumbView thumb, boolean checked) {
		// MOMLMisc.toBooleanString turns the new state into a string, which keeps the attribute in
		// step with the switch.
		checkbox.setAttrValue("selected", MOMLMisc.toBooleanString(checked));
	}

	@Override
	public boolean isChecked() {
		return getView().isSelected();
	}

	@Override
	public void setChecked(boolean checked) {
		getView().setSelected(checked);
	}

	/** The switch shows no text. */
	@Override
	public void setText(String text) {
	}

	/** The switch shows no text. */
	@Override
	public void setFontSize(String fontSize) {
	}

	/** The switch has its own images. */
	@Override
	public void updateImages() {
	}

	@Override
	public Drawable prepareDrawable(String attrName, Drawable drawable) {
		return drawable;
	}

	/** The switch's own size, in document units. */
	@Override
	public float getAutoSize(int type) {
		MOMLBaseSwitch sw = (MOMLBaseSwitch) getView();
		// Type 2 asks for the width and type 3 for the height. Each pixel size of the switch
		// images is divided by the parent ratio to give document units; for example, 120 px at a
		// ratio of 1.5 gives 80. Any other type returns -1.
		if (type == 2) {
			return sw.outImgWidth / checkbox.getParentWidthRatio();
		} else if (type == 3) {
			return sw.imgHeight / checkbox.getParentHeightRatio();
		}
		return -1;
	}
}
