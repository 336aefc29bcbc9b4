package org.fenmevex.moml.core.framework;

/**
 * Told which item of a group of controls was clicked; a tab bar implements it for its tabs.
 */
public interface UIClickListener
{
	/**
	 * @param index position of the clicked item in its group, from 0
	 */
	void onUIClick(int index);
}
