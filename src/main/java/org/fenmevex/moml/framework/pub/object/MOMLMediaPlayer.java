/*
 * Wraps a StatefulMediaPlayer whose tracked state decides which MediaPlayer calls are made, so
 * start, pause and stop act only in the states where they apply. setPath must succeed before the
 * play controls do anything, and each call first releases the previous player. The looping flag
 * and the end script belong to this object, so they carry over to a new path, and completion runs
 * the script only for a sound that does not loop.
 */
package org.fenmevex.moml.framework.pub.object;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import org.fenmevex.moml.core.framework.Log2;
import org.fenmevex.moml.core.framework.PathType;
import org.fenmevex.moml.core.framework.PlayerState;
import org.fenmevex.moml.core.framework.StatefulMediaPlayer;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.ScriptObject;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * One sound of the sound object: a media player on a file ("storage:", "embed:" or http(s)),
 * known to scripts by its id, which is unique in the process and never 0. When the sound ends
 * and does not loop, its end script runs.
 */
public class MOMLMediaPlayer implements MediaPlayer.OnCompletionListener {
	/** getPlayStatus values */
	private static final int STATUS_STOPPED = 0;
	private static final int STATUS_PLAYING = 1;
	private static final int STATUS_PAUSED = 2;

	/**
	 * Shared by all instances and changed only under the class lock; pre-incrementing from 0 makes
	 * the first id 1.
	 */
	private static int lastId = 0;

	private final MOMLContext momlContext;
	private final int id;
	private StatefulMediaPlayer player;
	/**
	 * Still holds the previous path when a later setPath fails, even though the player is released
	 * by then.
	 */
	private String path = "";
	private boolean looping;
	private ScriptObject endScript;

	public MOMLMediaPlayer(MOMLContext momlContext) {
		this.momlContext = momlContext;
		synchronized (MOMLMediaPlayer.class) {
			id = ++lastId;
		}
	}

	public int getID() {
		return id;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Opens the file and readies it to play; false, with the error reported, when it cannot be
	 * played.
	 */
	public boolean setPath(String newPath) {
		// The old player is released before the new source is tried, so a failing path leaves no
		// player and the play controls do nothing.
		release();
		StatefulMediaPlayer mp = new StatefulMediaPlayer();
		try {
			if (MOMLMisc.isPathType(PathType.EMBED, newPath)) {
				// Example: "embed:/sounds/a.mp3" becomes the asset name "sounds/a.mp3"; every
				// leading slash is stripped.
				String asset = newPath.substring("embed:".length());
				while (asset.startsWith("/")) {
					asset = asset.substring(1);
				}
				AssetFileDescriptor afd = momlContext.getResFileManager().getResourceAssetFileDescriptor(asset);
				if (afd == null) {
					// A missing asset goes through the same catch as every other failure.
					throw new java.io.FileNotFoundException(newPath);
				}
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// Closed only after setDataSource has been given its descriptor, offset and
				// length.
				afd.close();
			} else if (MOMLMisc.isPathType(PathType.STORAGE, newPath)) {
				mp.setDataSource(momlContext.getResFileManager().convertStoragePathToAbolutePath(newPath));
			} else {
				// Anything else, such as an http(s) URL, goes to the player as it is.
				mp.setDataSource(newPath);
			}
			mp.setOnCompletionListener(this);
			// Applies a loop setting chosen before any player existed.
			mp.setLooping(looping);
			// prepare is synchronous, so setPath blocks until the source is ready, including for
			// network sources.
			mp.prepare();
		} catch (Exception e) {
			Log2.warn("MOML", "sound " + newPath + ": " + e);
			// Every failure, a bad format included, is reported under the same code.
			momlContext.setError("sound.fileNotFound", "file not found", newPath);
			mp.release();
			return false;
		}
		player = mp;
		path = newPath;
		return true;
	}

	public void setEndScript(CallContext callContext, String script) {
		endScript = MOMLMisc.isNotEmpty(script) ? new ScriptObject(callContext, script) : null;
	}

	public void loop(boolean isLoop) {
		looping = isLoop;
		if (player != null) {
			player.setLooping(isLoop);
		}
	}

	/**
	 * Plays from the start, or on from where a pause left off.
	 */
	public void startPlay() {
		if (player == null) {
			return;
		}
		try {
			PlayerState state = player.getState();
			// A stopped player must be prepared again before it can start.
			if (state == PlayerState.STOPPED) {
				player.prepare();
			} else if (state == PlayerState.STARTED) {
				// Playing again while already playing restarts from the beginning; from PAUSED,
				// PREPARED or COMPLETED, start resumes or begins directly.
				player.seekTo(0);
			}
			player.start();
		} catch (Exception e) {
			Log2.warn("MOML", "sound " + path + " not played: " + e);
		}
	}

	public void pause() {
		// Pausing in any state other than STARTED does nothing.
		if (player != null && player.getState() == PlayerState.STARTED) {
			player.pause();
		}
	}

	public void stop() {
		if (player == null) {
			return;
		}
		PlayerState state = player.getState();
		// Only these states allow stop; in any other state the call is skipped.
		if (state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.PREPARED
				|| state == PlayerState.COMPLETED) {
			player.stop();
		}
	}

	public boolean isPlay() {
		return player != null && player.isPlaying();
	}

	/**
	 * STATUS_PLAYING while it plays, STATUS_PAUSED while paused, else STATUS_STOPPED.
	 */
	public int getPlayStatus() {
		if (player == null) {
			return STATUS_STOPPED;
		}
		if (player.getState() == PlayerState.STARTED) {
			return STATUS_PLAYING;
		}
		// STATUS_STOPPED also covers prepared, completed and stopped players.
		return player.getState() == PlayerState.PAUSED ? STATUS_PAUSED : STATUS_STOPPED;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A looping sound never runs its end script.
		if (!looping && endScript != null) {
			endScript.runScript();
		}
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
