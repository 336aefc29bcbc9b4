/*
 * Handles the buttons of the full-update dialog; only the positive button starts anything.
 */
package org.fenmevex.moml.core.framework;

import android.content.DialogInterface;

/**
 * Answers the "all update" question: yes installs the application anew (fresh resource list,
 * every file downloaded again); no leaves everything as it is.
 */
final class InstallDialogListener implements DialogInterface.OnClickListener
{
	private ResourceManager2 manager;
	
	InstallDialogListener(ResourceManager2 manager)
	{
		this.manager = manager;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			// The manager is marked as updating before the update thread starts.
			manager.setIsUpdating(true);
			manager.createResUpdateThread(0).start();
		}
		
		// Runs for every button, so a negative or neutral answer only closes the dialog.
		dialog.dismiss();
	}
}
