/*
 * Handles a long press by running the script in the control's onLongClick attribute, and reports
 * the press as consumed when the script's result counts as true. While long clicks are blocked, it
 * reports consumed at once without running anything.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;

import org.fenmevex.moml.framework.util.MOMLMisc;

final class ElementLongClickListener implements View.OnLongClickListener
{
	private BaseControl element;
	
	/** Constructs new listener.
	 * 
	 * @param	element The element from whose "onLongClick" attribute we get our script.
	 * */
	ElementLongClickListener(BaseControl element)
	{
		this.element = element;
	}
	
	@Override
	public final boolean onLongClick(View v)
	{
		if (element.visibilityHelper.isLongClickBlocked()) return true;
		String definition = element.getAttrValue("onLongClick");
		return MOMLMisc.isTrue(element.fireEventWithScript("onLongClick", definition));
	}
}
