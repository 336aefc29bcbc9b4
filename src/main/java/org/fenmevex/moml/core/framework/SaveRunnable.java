/*
 * A Runnable that calls save on the MOMLSaveVariable it was made with, each time it runs.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.object.MOMLSaveVariable;

/**
 * Posted by MOMLSaveVariable after a change: writes the saved variables to their file.
 */
public class SaveRunnable implements Runnable {
	private final MOMLSaveVariable variable;

	public SaveRunnable(MOMLSaveVariable variable) {
		this.variable = variable;
	}

	@Override
	public void run() {
		variable.save();
	}
}
