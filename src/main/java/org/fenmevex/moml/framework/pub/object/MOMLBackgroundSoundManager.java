/*
 * Plays the application's configured background sound as one looping MediaPlayer for the whole
 * window, started from the constructor when the app info names a sound. play either resumes after
 * a pause or loads an embed:/ asset: it resets, prepares synchronously and starts looping. pause
 * and stop act only while audio is playing and record the result in playState. destroyObject stops
 * and releases the player, after which it cannot be used again.
 */
package org.fenmevex.moml.framework.pub.object;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

import org.fenmevex.moml.core.framework.PlayState;
import org.fenmevex.moml.framework.pub.core.MOMLContext;

/**
 * 
 * moml component용 사운드 재생 클래스.
 * fragment,page 단위가 아닌 전체 window단위
 * 
 *
 */
public class MOMLBackgroundSoundManager extends MediaPlayer implements
MediaPlayer.OnBufferingUpdateListener,
MediaPlayer.OnCompletionListener,
MediaPlayer.OnErrorListener,
MediaPlayer.OnPreparedListener,
MediaPlayer.OnSeekCompleteListener {
	/**
	 * Only MP_PAUSE changes what play does. Any other state makes play reload its source.
	 */
	private PlayState playState;
	public final static String OBJ_NAME = "backgroundSound";
	private String sourcePath = null;
	private AssetFileDescriptor assetFd = null;
	private FileDescriptor fileDescriptor = null;
	private MOMLContext momlContext = null;

	public MOMLBackgroundSoundManager(MOMLContext ctx) {
		super();
		momlContext = ctx;
		String backgroundSound = ctx.getApplicationInfo().getBackgroundSound();
		// Listeners are registered and playback begins only when a sound name is configured.
		// Otherwise the player stays idle.
		if (backgroundSound != null && !backgroundSound.equals("")) {
			registerListeners();
			play(backgroundSound);
		}
	}

	private void registerListeners() {
		super.setOnCompletionListener(this);
		super.setOnPreparedListener(this);
		super.setOnErrorListener(this);
		super.setOnBufferingUpdateListener(this);
		super.setOnSeekCompleteListener(this);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int arg1) {

	}

	@Override
	public void onCompletion(MediaPlayer mp) {

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		StringBuilder error = new StringBuilder();

		error.append("Error what = ").append(what).append(" extra = ")
				.append(extra);
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer arg0) {
	}

	@Override
	public void onSeekComplete(MediaPlayer arg0) {

	}

	private boolean setSource(String sourceURI) {
		boolean ret = false;
		if (sourceURI != null) {
			sourcePath = sourceURI;
			// Only embed:/ sources resolve: embed:/bgm.mp3 asks the resource manager for bgm.mp3.
			// Any other scheme makes setSource return false, so play does nothing.
			if (sourcePath.indexOf("embed:/") == 0) {
				String res_name = sourcePath.substring("embed:/".length());
				assetFd = momlContext.getResourceManager()
						.getResourceAssetFileDescriptor(res_name);
				if (assetFd != null) {
					fileDescriptor = assetFd.getFileDescriptor();
					ret = true;
				}
			}
		}

		return ret;
	}

	public void destroyObject() {
		super.stop();
		super.release();
	}

	@Override
	public void pause() {

		// The isPlaying guard leaves playState unchanged when pausing an idle or stopped player.
		if (isPlaying()) {
			super.pause();
			playState = PlayState.MP_PAUSE;
		}

	}

	public void play(String source) {
		// Resuming ignores source and continues the current track from where it paused.
		if (playState == PlayState.MP_PAUSE) {
			super.start();
			playState = PlayState.MP_PLAY;
		} else {
			boolean setReourceSrc = setSource(source);
			if (sourcePath != null && setReourceSrc) {
				super.reset();

				try {
					// An asset may lie inside a larger packed file, so the start offset and length
					// select just its bytes.
					super.setDataSource(fileDescriptor,
							assetFd.getStartOffset(), assetFd.getLength());
					super.prepare();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				super.setLooping(true);
				super.start();

				playState = PlayState.MP_PLAY;
			}
		}
	}

	@Override
	public void stop() {
		if (isPlaying()) {
			super.stop();
			// Setting MP_INIT means the next play reloads the source instead of resuming.
			playState = PlayState.MP_INIT;
		}
	}
}
