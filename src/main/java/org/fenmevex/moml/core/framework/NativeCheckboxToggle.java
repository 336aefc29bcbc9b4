/*
 * Backs a MOMLUICheckbox with an Android CheckBox made on first use. getView creates the box, adds
 * it to the control and registers this class as its change listener. Every other method goes
 * through getView, so any of them can be the first call. The checked state is copied into the
 * "selected" attribute through onCheckedChanged.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import org.fenmevex.moml.framework.pub.ui.MOMLUICheckbox;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * An Android check box filling the control. A tap checks or unchecks it and then runs the
 * control's "onClick"; the "selected" attribute follows the box.
 */
public class NativeCheckboxToggle extends CheckboxToggle implements CompoundButton.OnCheckedChangeListener {
	protected CheckBox view;

	public NativeCheckboxToggle(MOMLUICheckbox checkbox) {
		super(checkbox);
	}

	@Override
	public View getView() {
		if (view == null) {
			// The box is made only here, under the null check, so the control never gets a second
			// box from this class.
			view = new CheckBox(checkbox.getWindowContext());
			view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			view.setFocusable(true);
			view.setOnCheckedChangeListener(this);
			checkbox.addView(view);
			checkbox.setTouchListener(view);
		}
		return view;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// CheckBox calls this on any change of state, from setChecked as well as from a tap, so
		// setting the state from code also updates "selected".
		checkbox.setAttrValue("selected", MOMLMisc.toBooleanString(isChecked));
	}

	@Override
	public boolean isChecked() {
		return ((CheckBox) getView()).isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		((CheckBox) getView()).setChecked(checked);
	}

	@Override
	public void setText(String text) {
		if (text != null) {
			((CheckBox) getView()).setText(text);
		}
	}

	@Override
	public void setFontSize(String fontSize) {
		// The resolved size is applied in pixels, as it is.
		float size = LayoutValueResolver.resolveSize(fontSize, checkbox);
		// -1: not a size; the text keeps its size.
		if (size != -1) {
			((CheckBox) getView()).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	@Override
	public void updateImages() {
		checkbox.requestImageLoading();
	}

	/** The Android box shows an image as it was loaded. */
	@Override
	public Drawable prepareDrawable(String attrName, Drawable drawable) {
		return drawable;
	}

	@Override
	public float getAutoSize(int type) {
		return checkbox.getMOMLAutoSize(getView(), type);
	}
}
