/*
 * Holds one control and reads its onClick attribute at each click rather than at construction, so
 * a script set later is the one that runs. A control without a visibilityHelper never has its
 * clicks suppressed.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;

/**
 * Runs a control's "onClick": its script attribute, its UI object handler and its event
 * listeners, through fireEventWithScript.
 */
final class ClickListener implements View.OnClickListener
{
	private BaseControl element;

	/** Constructs new listener.
	 * 
	 * @param	element The element from whose "onClick" attribute we get our script.
	 * */
	ClickListener(BaseControl element)
	{
		this.element = element;
	}

	@Override
	public final void onClick(View v)
	{
		// A tap that already ended as a double click or a flick is not a click as well.
		if (element.visibilityHelper != null && element.visibilityHelper.isDoubleClickFired()) return;

		String definition = element.getAttrValue("onClick");
		element.fireEventWithScript("onClick", definition);
	}
}
