/*
 * Copies the typed text into the field's attribute on every change, after the editable has been
 * updated.
 */
package org.fenmevex.moml.core.framework;

import android.text.Editable;
import android.text.TextWatcher;

import org.fenmevex.moml.framework.pub.ui.MOMLUIEditText;

/**
 * Keeps an edit field's "text" attribute equal to what the user typed, so a script reading the
 * field's text gets the field's content.
 */
public final class EditTextWatcher implements TextWatcher {
	private MOMLUIEditText edit;

	public EditTextWatcher(MOMLUIEditText edit) {
		this.edit = edit;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// This runs for every edit, so each keystroke rewrites the attribute with the whole text.
		edit.setAttrValue("text", s.toString());
	}
}
