/*
 * A MediaPlayer that tracks its lifecycle in a PlayerState field, which each overridden call
 * updates after the superclass call returns. The prepared and completion callbacks also update it.
 * The player registers itself as the underlying listener, and callers' listeners are kept in
 * fields and run after the state has changed.
 */
package org.fenmevex.moml.core.framework;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

public final class StatefulMediaPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	private OnPreparedListener preparedListener;
	private OnCompletionListener completionListener;
	private PlayerState state = PlayerState.IDLE;
	
	public StatefulMediaPlayer() {
		// Registration goes through super, because the overrides below only store a caller's
		// listener and would never reach the underlying player.
		super.setOnPreparedListener(this);
		super.setOnCompletionListener(this);
	}
	
	public final PlayerState getState() {
		return state;
	}
	
    public final void onCompletion(MediaPlayer mp) {
		state = PlayerState.COMPLETED;
		
		if (completionListener != null)
			completionListener.onCompletion(mp);
    }

	public final void onPrepared(MediaPlayer mp) {
		state = PlayerState.PREPARED;
		
		if (preparedListener != null)
			preparedListener.onPrepared(mp);
	}
    
	@Override
	public final void pause() {
		// The state changes only after super returns, so an exception from super leaves it
		// unchanged.
		super.pause();
		state = PlayerState.PAUSED;
	}
    
	@Override
	public final void prepareAsync() {
		super.prepareAsync();
		state = PlayerState.PREPARING;
	}
	
	@Override
	public final void reset() {
		super.reset();
		state = PlayerState.IDLE;
	}

	@Override
	public final void setDataSource(FileDescriptor fd, long offset, long length) throws IOException, IllegalArgumentException, IllegalStateException {
		super.setDataSource(fd, offset, length);
		state = PlayerState.INITIALIZED;
	}
	
	@Override
	public final void setDataSource(String path) throws IOException, IllegalArgumentException, IllegalStateException {
		super.setDataSource(path);
		
		// The state only moves from IDLE, and only once the player has taken the path.
		if (state == PlayerState.IDLE)
			state = PlayerState.INITIALIZED;
	}
	
	@Override
	public final void setOnCompletionListener(OnCompletionListener listener) {
		completionListener = listener;
	}
	
	@Override
	public final void setOnPreparedListener(OnPreparedListener listener) {
		preparedListener = listener;
	}
	
	@Override
	public final void start() {
		super.start();
		
		// STARTED is recorded only if the player reports playing right after start.
		if (isPlaying())
			state = PlayerState.STARTED;
	}
	
	@Override
	public final void stop() {
		super.stop();
		state = PlayerState.STOPPED;
	}
}
