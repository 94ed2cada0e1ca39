/*
 * Drives the player screen through row taps, buttons, options menu items and seek-bar touches.
 * After each step it settles AppHost and checks AudioService's state, the title, which of play or
 * pause is shown, and the time texts. pass() moves the main looper's clock forward, so track ends
 * and timers happen during the test. AppHost's media info provider makes every track TRACK_MILLIS
 * long.
 */
package com.ixlelix.lagusaleemiklimoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {

	/**
	 * The default titles by list position, used to map a shuffle order entry to the title
	 * expected.
	 */
	private static final String[] TITLES = { "Morning Tone", "Evening Tone", "Night Tone" };

	private AppHost host;
	private Audio481635 screen;

	private void open() {
		// A new AppHost for each test resets the receivers, cache maps and track arrays.
		host = new AppHost();
		screen = host.start();
	}

	private void tap(int row) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Child index equals list position here because the short list is not scrolled.
		list.getChildAt(row).performClick();
		host.settle();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.settle();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.settle();
	}

	private void pass(long millis) {
		// Runs the messages that fall due within millis, then settles whatever they started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.settle();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private AudioService service() {
		return host.service(AudioService.class.getName());
	}

	private void assertPlaying(String title) {
		assertEquals(title, text(R.id.track_title));
		assertTrue(service().isPlaying());
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
	}

	@Test
	public void tapPlaysTheTrackAndTheBarAndTimeFollow() {
		open();
		tap(1);
		assertPlaying("Evening Tone");
		SeekBar bar = screen.findViewById(R.id.seekbar);
		assertEquals(AppHost.TRACK_MILLIS, bar.getMax());
		// 3000 ms is 3 seconds, shown as 0 minutes and "03".
		assertEquals("0:03", text(R.id.time_total));
		pass(1000);
		// The bar trails the clock by its update step, so a range is accepted rather than exactly
		// 1000.
		assertTrue(bar.getProgress() >= 1000 && bar.getProgress() < 1100);
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void playPauseAndStopFromTheMenu() {
		open();
		click(R.id.play);
		assertPlaying("Morning Tone");
		click(R.id.pause);
		assertTrue(service().isPaused());
		assertTrue(shown(R.id.play));
		View time = screen.findViewById(R.id.time_current);
		pass(500);
		int blink = time.getVisibility();
		pass(500);
		// While paused, the current time blinks, so its visibility differs between two half-second
		// steps.
		assertNotEquals(blink, time.getVisibility());
		click(R.id.play);
		assertPlaying("Morning Tone");
		assertEquals(View.VISIBLE, time.getVisibility());
		menu(R.id.stop);
		assertTrue(service().isStopped());
		assertTrue(shown(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
		click(R.id.play);
		assertPlaying("Morning Tone");
	}

	@Test
	public void nextAndPreviousMoveThroughTheList() {
		open();
		tap(0);
		click(R.id.next);
		assertPlaying("Evening Tone");
		click(R.id.prev);
		assertPlaying("Morning Tone");
		// Going back from the first track wraps around to the last.
		click(R.id.prev);
		assertPlaying("Night Tone");
	}

	@Test
	public void draggingTheBarSeeks() {
		open();
		tap(0);
		SeekBar bar = screen.findViewById(R.id.seekbar);
		float y = bar.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// Dragging from a quarter to half of the width puts progress near 1500 of 3000; padding
		// keeps it between 1000 and 2000.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 4f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
		int dragged = bar.getProgress();
		host.settle();
		assertTrue(dragged > 1000 && dragged < 2000);
		assertTrue(Math.abs(service().getCurrentPosition() - dragged) < 100);
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void repeatAndShuffleChooseTheTrackAfterTheEnd() {
		open();
		menu(R.id.repeat_mode_single);
		tap(0);
		pass(AppHost.TRACK_MILLIS);
		assertPlaying("Morning Tone");
		menu(R.id.repeat_mode_all);
		tap(2);
		pass(AppHost.TRACK_MILLIS);
		// With repeat all, the end of the last track wraps to the first.
		assertPlaying("Morning Tone");
		menu(R.id.repeat_mode_off);
		tap(2);
		pass(AppHost.TRACK_MILLIS);
		assertTrue(service().isStopped());
		assertTrue(shown(R.id.play));
		menu(R.id.shuffle_mode_on);
		List<Integer> order = service().getPlaylist().shuffleOrder;
		// Starts at the first track in shuffle order, so the end of that track leads to the
		// second.
		tap(order.get(0));
		pass(AppHost.TRACK_MILLIS);
		assertPlaying(TITLES[order.get(1)]);
	}

	@Test
	public void shareSendsTheNowPlayingText() {
		open();
		tap(0);
		menu(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Morning Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void restartedScreenBindsAnewAndShowsThePlayer() {
		open();
		tap(1);
		pass(1000);
		host.controller.stop();
		// The track ends while the screen is stopped and Night Tone, the next track, starts. The
		// restarted screen must show it.
		pass(AppHost.TRACK_MILLIS);
		host.controller.restart();
		host.settle();
		assertFalse(shadowOf(host.app).getBoundServiceConnections().isEmpty());
		assertPlaying("Night Tone");
		assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		pass(1000);
		host.controller.stop();
		// Night Tone is the last track and repeat is off, so playback stops at its end.
		pass(AppHost.TRACK_MILLIS);
		host.controller.restart();
		host.settle();
		assertTrue(service().isStopped());
		assertTrue(shown(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void pauseWhilePreparingHoldsTheStartAndTheLoadedTrackResumes() {
		open();
		// A preparation delay of 500 ms leaves the tapped track in Preparing for a while.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 500));
		tap(0);
		assertTrue(service().getPlaybackState() == AudioService.PlaybackState.Preparing && shown(R.id.pause));
		click(R.id.pause);
		pass(1000);
		assertTrue(service().isPaused());
		// Pausing during preparation means playback has not started a second later.
		assertEquals(0, service().getCurrentPosition());
		click(R.id.play);
		assertPlaying("Morning Tone");
		pass(1000);
		tap(0);
		// Tapping the loaded track again resumes it instead of starting over.
		assertTrue(service().getCurrentPosition() >= 1000);
	}

	@Test
	@Config(shadows = ShadowTrackArrays.class)
	public void aTrackThatCannotBeOpenedShowsTheError() {
		// The arrays are put after AppHost exists because its constructor resets them.
		host = new AppHost();
		ShadowTrackArrays.arrays.put(R.array.Audio481635_track_files, new String[] { "morning_tone.wav", "missing.wav" });
		ShadowTrackArrays.arrays.put(R.array.Audio481635_track_titles, new String[] { "Morning Tone", "Missing" });
		ShadowTrackArrays.arrays.put(R.array.Audio481635_track_descriptions, new String[] { "", "" });
		ShadowTrackArrays.arrays.put(R.array.Audio481635_track_types, new String[] { "asset", "asset" });
		screen = host.start();
		tap(1);
		assertEquals("Unable to play Missing", text(R.id.track_title));
		assertTrue(service().isStopped());
		assertTrue(shown(R.id.play));
	}
}
