/*
 * Passes the binding to TextStyler and overrides only getTextView, which asks the check box for
 * its toggle on every call, so styling follows the current toggle and gets null when that toggle's
 * view is not a TextView.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;
import android.widget.TextView;

import org.fenmevex.moml.framework.pub.ui.MOMLUICheckbox;

/**
 * Text colours and font of a check box. The check box control has no text view of its own; its
 * text is shown by its toggle's view, when that is a text view (the switch has no text).
 */
public final class CheckboxTextStyler extends TextStyler {
	private MOMLUICheckbox checkbox;

	public CheckboxTextStyler(MOMLUICheckbox binding, MOMLUICheckbox checkbox) {
		super(binding);
		this.checkbox = checkbox;
	}

	@Override
	public TextView getTextView() {
		View view = checkbox.getToogle().getView();
		return view instanceof TextView ? (TextView) view : null;
	}
}
