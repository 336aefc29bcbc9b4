/*
 * Adds nothing to SingleButtonListener: the constructor passes the device, script context and
 * button texts to it unchanged.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.core.ScriptContext;
import org.fenmevex.moml.framework.pub.object.MOMLDevice;

/**
 * A button of a device.systemPopup with more than one button; see SingleButtonListener.
 */
public final class TwoButtonPositiveListener extends SingleButtonListener {
	public TwoButtonPositiveListener(MOMLDevice device, ScriptContext scriptContext, String[] buttonText) {
		super(device, scriptContext, buttonText);
	}
}
