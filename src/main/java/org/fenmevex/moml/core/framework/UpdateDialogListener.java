/*
 * Dialog click listener that holds the resource manager. Only the positive button starts anything;
 * every button, and any other which value, dismisses the dialog.
 */
package org.fenmevex.moml.core.framework;

import android.content.DialogInterface;

/**
 * Answers the "confirm all update" question: yes downloads every resource of the installed list
 * again; no leaves everything as it is.
 */
final class UpdateDialogListener implements DialogInterface.OnClickListener
{
	private ResourceManager2 manager;
	
	UpdateDialogListener(ResourceManager2 manager)
	{
		this.manager = manager;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			// The flag is set before the update starts, so it already reads true while
			// allResourceUpdate runs.
			manager.setIsUpdating(true);
			manager.allResourceUpdate();
		}
		
		dialog.dismiss();
	}
}
