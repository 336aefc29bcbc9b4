package org.fenmevex.moml.core.framework;

/**
 * What a RecordTimer does with the sound level of each buffer it records. This one only lets
 * the recording run (audioRecorder.play); CheckValueTask acts on the level.
 */
public class DefaultRecordTask {
	/**
	 * Called on the recording thread with the level of the last buffer, in decibels above the
	 * smallest sample step (0 for silence, about 90 at full scale).
	 */
	public void onLevel(int level) {
	}
}
