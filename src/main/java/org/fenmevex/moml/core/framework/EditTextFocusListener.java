/*
 * Keeps the UI manager's record of the active input field in step with focus, and hides the soft
 * keyboard when a field loses focus.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.fenmevex.moml.framework.pub.ui.MOMLUIEditText;

/**
 * An edit field that takes the focus becomes the field the keyboard is for; one that loses it
 * puts the keyboard away and is no longer that field.
 */
public final class EditTextFocusListener implements View.OnFocusChangeListener {
	private MOMLUIEditText edit;

	public EditTextFocusListener(MOMLUIEditText edit) {
		this.edit = edit;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			MOMLUIEditText.prepareKeyboardFor(edit);
		} else {
			ContainerResolver manager = edit.getMomlContext().getUIManager();
			// The record is cleared only if the manager still points at this field's control view.
			// Another field may already have taken the keyboard and must keep its offset.
			if (manager.getInputView() == MOMLUIEditText.getCtrlViewOf(edit)) {
				manager.setInputView(null);
				manager.setKeyboardOffset(0);
			}
			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}
}
