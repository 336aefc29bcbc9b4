/*
 * At most one Recording is current. schedule cancels it and starts a new thread for the next one.
 * cancel only clears the running flag, so the old thread stops after its current read and releases
 * its AudioRecord itself. Both methods are synchronized, so current changes only under the timer's
 * lock.
 */
package org.fenmevex.moml.core.framework;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records from the microphone on its own thread, mono 16-bit at the given sample rate, and hands
 * the level of every bufferSize samples to a task; a new schedule replaces the recording before.
 */
public final class RecordTimer {
	/** The recording running now; each has its own flag, so a stopped one ends even if another starts. */
	private Recording current;

	private final class Recording implements Runnable {
		final int sampleRate;
		final int bufferSize;
		final DefaultRecordTask task;
		/**
		 * volatile so that the recording thread sees cancel's write without taking a lock.
		 */
		volatile boolean running = true;

		Recording(int sampleRate, int bufferSize, DefaultRecordTask task) {
			this.sampleRate = sampleRate;
			this.bufferSize = bufferSize;
			this.task = task;
		}

		@Override
		public void run() {
			record(this);
		}
	}

	public synchronized void schedule(int sampleRate, int bufferSize, DefaultRecordTask task) {
		cancel();
		current = new Recording(sampleRate, bufferSize, task);
		new Thread(current, "MOMLAudioRecord").start();
	}

	public synchronized void cancel() {
		if (current != null) {
			current.running = false;
			current = null;
		}
	}

	private static void record(Recording r) {
		int sampleRate = r.sampleRate;
		int bufferSize = r.bufferSize;
		AudioRecord audio = null;
		try {
			// The buffer is at least the platform minimum and at least bufferSize 16-bit samples,
			// which is bufferSize * 2 bytes; 1024 samples need 2048 bytes.
			int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audio = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, bufferSize * 2));
			// An AudioRecord that did not initialise cannot record. Returning here still runs the
			// finally block, which releases it.
			if (audio.getState() != AudioRecord.STATE_INITIALIZED) {
				Log2.warn("MOML", "audioRecorder: microphone not available");
				return;
			}
			audio.startRecording();
			short[] buffer = new short[bufferSize];
			while (r.running) {
				int count = audio.read(buffer, 0, buffer.length);
				// A read of 0 samples is retried. A negative count is a platform error code and
				// ends the recording.
				if (count <= 0) {
					if (count < 0) {
						Log2.warn("MOML", "audioRecorder: read failed " + count);
						return;
					}
					continue;
				}
				double sum = 0;
				for (int i = 0; i < count; i++) {
					sum += (double) buffer[i] * buffer[i];
				}
				// The level is in decibels relative to an amplitude of one 16-bit unit. An RMS of
				// 1000 gives 20 * log10(1000) = 60. An RMS below 1 is reported as 0, which avoids
				// negative results and the infinite log of silence.
				double rms = Math.sqrt(sum / count);
				r.task.onLevel(rms < 1 ? 0 : (int) Math.round(20 * Math.log10(rms)));
			}
		} catch (RuntimeException e) {
			Log2.warn("MOML", "audioRecorder: " + e);
		} finally {
			if (audio != null) {
				// stop is called only while the recorder is recording, since a recorder that never
				// started is not in that state. release is always called.
				if (audio.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					audio.stop();
				}
				audio.release();
			}
		}
	}
}
