/*
 * Routes the keyboard's return action on an edit field to the field's script. The script is the
 * onReturnKey attribute as it stands at the moment of the action.
 */
package org.fenmevex.moml.core.framework;

import android.view.KeyEvent;
import android.widget.TextView;

import org.fenmevex.moml.framework.pub.ui.MOMLUIEditText;

/**
 * The return key of an edit field's keyboard (its returnKeyType action, or Enter) runs the
 * field's "onReturnKey".
 */
public final class EditTextActionListener implements TextView.OnEditorActionListener {
	private MOMLUIEditText edit;

	public EditTextActionListener(MOMLUIEditText edit) {
		this.edit = edit;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// A hardware Enter comes as a down and an up event; only the down one runs the action.
		if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
			return true;
		}
		// Soft-keyboard actions arrive with a null event, which passes the check above, so they
		// always run the script.
		edit.fireEventWithScript("onReturnKey", edit.getAttrValue("onReturnKey"));
		// Returning true consumes the action, so the keyboard does not also handle it.
		return true;
	}
}
