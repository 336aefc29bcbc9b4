/*
 * Three playback states of the background sound player. No transition rules are kept here.
 */
package org.fenmevex.moml.core.framework;

/**
 * Playback state of the background sound player: initialised (stopped), playing or paused.
 */
public enum PlayState {
	MP_INIT,
	MP_PLAY,
	MP_PAUSE,
}
