/*
 * Drives a page's video control through the shadow media player. The clip is registered with a 3 s
 * duration before loading, and the main looper's clock is then advanced to move playback along.
 * Helpers stand in for the platform: they create the surface, report a picture size to the
 * player's listener, and poll the web view for the caption. Tests run the page's script functions
 * and check play state, position, the overlay button, captions and errors.
 */
package org.fenmevex.moml;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.core.framework.PlayerState;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.ui.MOMLUIVideo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import static org.fenmevex.moml.MomlLoaderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	private MOMLView view;
	private MOMLUIVideo video;

	/** A clip of 3 s that the player is ready to play at once. */
	@Before
	public void load() throws Exception {
		// The clip is looked up next to page.xml so its path matches the data source the page
		// gives the player.
		String clip = new File(new File(VideoTest.class.getResource("/moml/video/page.xml").toURI()).getParent(), "clip.mp4")
				.getPath();
		// Registering media info for that data source lets the shadow player prepare it with a
		// duration of 3000 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(3000, 0));
		view = newView();
		view.loadUrl(url("video/page.xml"));
		video = (MOMLUIVideo) waitFor(view, "root.video");
	}

	/** Takes the page down as the activity's end does, so the caption thread ends with the player. */
	@After
	public void unload() {
		((ViewGroup) view.getParent()).removeView(view);
		// Idling after removal runs the teardown posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String run(String function, Object... args) {
		// The named page function is run through the "function.root." prefix, and its result comes
		// back as a string.
		return MOMLHelper.runFunction(view.getRoot(), "function.root." + function, args);
	}

	private static void idle(int millis) {
		// Advancing the main looper's clock also advances the shadow player's playback position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static <T extends View> T find(ViewGroup group, Class<T> type) {
		// Returns the first direct child of the given type, or null if there is none.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (type.isInstance(child))
				return type.cast(child);
		}
		return null;
	}

	/** The button over the video. */
	private View button() {
		// The button is the first child of the first LinearLayout in the control.
		return find(video, LinearLayout.class).getChildAt(0);
	}

	/** The platform creates the surface a play added to the control. */
	private static void createSurface(MOMLUIVideo v) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(find(v, SurfaceView.class)).getFakeSurfaceHolder();
		// The callbacks are copied first, so a callback that changes the holder's list does not
		// disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			callback.surfaceCreated(holder);
	}

	/**
	 * What the platform does for a play: it creates the surface, the player gets ready, then
	 * reports the size of the picture.
	 */
	private void surfaceAndPictureArrive() {
		createSurface(video);
		// Idling between the surface and the picture lets the player finish preparing.
		idle(0);
		pictureArrives();
	}

	private void pictureArrives() {
		MediaPlayer player = MOMLUIVideo.getPlayer(video);
		// The listener is read from the player's private field and called with a 320x240 picture,
		// as the platform would.
		MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
		listener.onVideoSizeChanged(player, 320, 240);
	}

	/** The caption the web view shows once the caption thread has caught up. */
	private String caption(String expected) throws Exception {
		String data = null;
		// Polls 50 times, 20 ms apart. The last loaded data is returned even without a match, so a
		// failed assertion shows what was shown.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			data = shadowOf(MOMLUIVideo.getWebView(video)).getLastLoadDataWithBaseURL().data;
			if (data.contains(expected))
				break;
		}
		return data;
	}

	@Test
	public void pauseWhileTheVideoIsPreparingHoldsItUntilPlay() throws Exception {
		run("play");
		createSurface(video);
		// Pause is called after the surface exists but before idling lets the player become ready,
		// so it lands while the video is preparing.
		run("pause");
		idle(0);
		pictureArrives();
		idle(500);
		MediaPlayer player = MOMLUIVideo.getPlayer(video);
		assertFalse(player.isPlaying());
		assertEquals(View.VISIBLE, button().getVisibility());

		run("play");
		idle(1000);
		assertTrue(player.isPlaying());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, find(video, SurfaceView.class).getLayoutParams().width);
	}

	@Test
	public void scriptsPlayPauseAndSeekAndTheButtonResumes() throws Exception {
		// The state is "playing position/duration". Before any play, it reads false 0/0.
		assertEquals("false 0/0", run("state"));
		run("play");
		surfaceAndPictureArrive();
		assertEquals("true 0/3000", run("state"));
		assertEquals(View.INVISIBLE, button().getVisibility());
		idle(1000);
		assertEquals("true 1000/3000", run("state"));
		// the surface takes the whole control once frames are shown
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, find(video, SurfaceView.class).getLayoutParams().width);

		run("pause");
		idle(500);
		assertEquals("false 1000/3000", run("state"));
		assertEquals(View.VISIBLE, button().getVisibility());
		// the start image is loaded on the image loader's thread
		for (int i = 0; i < 50 && button().getBackground() == null; i++) {
			Thread.sleep(20);
			idle(0);
		}
		assertNotNull("the start image", button().getBackground());
		// The seek moves a paused player, so the state shows 2500 while still not playing.
		run("seek", 2500);
		idle(0);
		assertEquals("false 2500/3000", run("state"));

		button().performClick();
		// playing again from where the seek put it
		String[] state = run("state").split("[ /]");
		assertEquals("true", state[0]);
		// The click resumes from 2500; a little time may pass while resuming, hence the range
		// below 2600.
		assertTrue(state[1], Integer.parseInt(state[1]) >= 2500 && Integer.parseInt(state[1]) < 2600);
		assertEquals(View.INVISIBLE, button().getVisibility());
	}

	@Test
	public void endOfTheVideoRunsThePagesOnComplete() throws Exception {
		run("play");
		surfaceAndPictureArrive();
		// At 2900 ms the clip is still playing. A further 200 ms passes its 3000 ms end and
		// triggers the page's onComplete.
		idle(2900);
		assertEquals("true 2900/3000", run("state"));
		idle(200);
		assertEquals("yes false", view.getRoot().runScript("userVariable.ended"));
		assertEquals(View.VISIBLE, button().getVisibility());
	}

	@Test
	public void srtCaptionsAreShownAtTheirTimesAndClearedAtTheirEnds() throws Exception {
		run("play");
		surfaceAndPictureArrive();
		// Worked timeline: Hello is shown at 1000 ms, cleared to &nbsp; at 1600 ms, and the next
		// caption is shown at 2300 ms.
		idle(1000);
		assertTrue(caption(">Hello<").contains(">Hello<"));
		assertEquals(View.VISIBLE, MOMLUIVideo.getWebView(video).getVisibility());
		idle(600);
		assertEquals("&nbsp;", caption("&nbsp;"));
		idle(700);
		// The caption text is HTML-escaped, and its line break becomes <br/>.
		assertTrue(caption("Fish").contains(">Fish &amp; &lt;chips&gt;<br/>to go<"));
	}

	@Test
	public void samiCaptionsSetByScriptReplaceTheSrtOnes() throws Exception {
		run("samiCaptions");
		String at1500 = "";
		// The script's SAMI captions are ready only after a delay, so the caption at 1500 ms is
		// polled, 20 ms apart, up to 50 times.
		for (int i = 0; i < 50 && !at1500.equals("you"); i++) {
			Thread.sleep(20);
			at1500 = MOMLUIVideo.getCaptionText(video, 1500);
		}
		// SYNC lines of one time make one caption, the later text winning
		assertEquals("you", at1500);
		// Before the first SYNC there is no caption, so 200 ms gives an empty string.
		assertEquals("", MOMLUIVideo.getCaptionText(video, 200));
		assertEquals("Hi", MOMLUIVideo.getCaptionText(video, 1000));
		assertEquals("bye", MOMLUIVideo.getCaptionText(video, 2500));
	}

	@Test
	public void playingAMissingPackagedVideoReportsIt() throws Exception {
		MOMLUIVideo missing = (MOMLUIVideo) waitFor(view, "root.missing");
		run("playMissing");
		createSurface(missing);
		// After 600 ms the failure has been reported through an alert dialog.
		idle(600);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("[video.fileNotFound]"));
		assertFalse(MOMLUIVideo.getPlayer(missing).isPlaying());
	}

	@Test
	public void aFileThePlayerRefusesLeavesItIdle() throws Exception {
		MOMLUIVideo gone = (MOMLUIVideo) waitFor(view, "root.gone");
		run("playGone");
		createSurface(gone);
		idle(600);
		// The player's error is reported with a [video.play] message, and the player is left in
		// its IDLE state.
		assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().startsWith("[video.play]"));
		assertEquals(PlayerState.IDLE, MOMLUIVideo.getPlayer(gone).getState());
	}
}
