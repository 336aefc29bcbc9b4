/*
 * Pairs one script string with its GL control so the script can be posted as a task and later
 * passed to the control's functionExecute; any result is dropped.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.gl.MOMLUIGLControlNative;

/**
 * Runs an event script of a GL control's native side on the control's thread.
 */
public class EventRunnable implements Runnable {
	private MOMLUIGLControlNative control;
	private String script;

	public EventRunnable(MOMLUIGLControlNative control, String script) {
		this.control = control;
		this.script = script;
	}

	@Override
	public void run() {
		control.functionExecute(script);
	}
}
