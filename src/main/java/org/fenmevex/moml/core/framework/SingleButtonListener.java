/*
 * Dialog click listener that dismisses the dialog and passes the button's script, with the saved
 * context, to MOMLDevice.runScriptOn.
 */
package org.fenmevex.moml.core.framework;

import android.content.DialogInterface;

import org.fenmevex.moml.framework.pub.core.ScriptContext;
import org.fenmevex.moml.framework.pub.object.MOMLDevice;

/**
 * A button of device.systemPopup. buttonText is {label, script}: a click closes the dialog and
 * runs the button's script, if any, in the call context saved when the popup was opened.
 */
public class SingleButtonListener implements DialogInterface.OnClickListener {
	private final MOMLDevice device;
	private final ScriptContext scriptContext;
	private final String[] buttonText;

	public SingleButtonListener(MOMLDevice device, ScriptContext scriptContext, String[] buttonText) {
		this.device = device;
		this.scriptContext = scriptContext;
		this.buttonText = buttonText;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The dialog is dismissed first, so the script runs with it already closed.
		dialog.dismiss();
		// Index 1 is the script. Which button was clicked is not read, so one listener class
		// serves every button position.
		MOMLDevice.runScriptOn(device, scriptContext, buttonText[1]);
	}
}
