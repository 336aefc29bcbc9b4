package org.fenmevex.moml.core.framework;

/**
 * A view that runs a script command for its script scope.
 */
public interface CommandRunner {
	/**
	 * Runs the command with the given target and returns the value of the script.
	 */
	String runCommand(String command, String target);
}
