/*
 * Lifecycle states that StatefulMediaPlayer records as its methods and callbacks run.
 */
package org.fenmevex.moml.core.framework;

public enum PlayerState {
	IDLE,
	INITIALIZED,
	PREPARING,
	PREPARED,
	STARTED,
	PAUSED,
	STOPPED,
	COMPLETED,
}
