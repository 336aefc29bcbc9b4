/*
 * The order of the two calls is what lets the script see the new choice. Firing onClick first
 * would run the script while the group still holds the old selection.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;

import org.fenmevex.moml.framework.pub.ui.MOMLUIRadioButton;

/**
 * A tap on a radio button: the button (already checked by the tap) becomes its group's choice,
 * then its "onClick" runs, so the script sees the new choice.
 */
public final class RadioClickListener implements View.OnClickListener {
	private MOMLUIRadioButton radio;

	public RadioClickListener(MOMLUIRadioButton radio) {
		this.radio = radio;
	}

	@Override
	public void onClick(View v) {
		radio.setSelected(true);
		radio.fireEventWithScript("onClick", radio.getAttrValue("onClick"));
	}
}
