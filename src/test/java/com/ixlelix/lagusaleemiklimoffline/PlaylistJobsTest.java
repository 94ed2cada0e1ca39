/*
 * Tests how the screen builds its track list from the shadowed arrays and when it starts the
 * playlist manager. It covers saving and reloading the list with its age, refresh and cancel, the
 * current-row marker, moving through the list, keeping shuffle and repeat for the next start, and
 * share text. It also tests Playlist and PlaylistFile directly. rows() renders the visible rows as
 * "Title;" and puts "*" before a bold row. Tests that put no arrays see the Morning, Evening and
 * Night tones.
 */
package com.ixlelix.lagusaleemiklimoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTrackArrays.class)
public class PlaylistJobsTest {

	/**
	 * Built as a field, so tracks() and types() called inside a test body come after its reset.
	 */
	final AppHost host = new AppHost();
	Audio481635 screen;

	static void tracks(String... titles) {
		String[] files = new String[titles.length];
		for (int i = 0; i < files.length; i++) {
			// File i is the local address with path "/i"; track 1's file shows up in the share
			// text.
			files[i] = "http://127.0.0.1/" + i;
		}
		ShadowTrackArrays.arrays.put(R.array.Audio481635_track_files, files);
		ShadowTrackArrays.arrays.put(R.array.Audio481635_track_titles, titles);
		ShadowTrackArrays.arrays.put(R.array.Audio481635_track_descriptions, titles);
	}

	static void types(String... types) {
		ShadowTrackArrays.arrays.put(R.array.Audio481635_track_types, types);
	}

	String rows() {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Measures and lays out at 1000 by 2000 so the rows become children before they are read.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		return visibleRows(list);
	}

	Menu menu() {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	void click(int id) {
		screen.findViewById(id).performClick();
		host.settle();
	}

	void select(int id) {
		menu().performIdentifierAction(id, 0);
		host.settle();
	}

	Playlist shown() {
		return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	void close() {
		// A full shutdown, so the next start() builds a new screen that reloads the saved list.
		host.controller.pause().stop().destroy();
		host.settle();
	}

	void age(long hours) throws Exception {
		File file = host.app.getFileStreamPath("Audio481635_playlist.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// Backdates the saved timestamp; 23 hours is 82,800,000 ms before now.
		json.put("timestamp", System.currentTimeMillis() - hours * 3600000);
		Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
	}

	@Test
	public void directListHasNoRefreshAndStartsNoManager() {
		tracks("One", "Two");
		// File and asset types alone give no refresh item and never start the manager.
		types("file", "asset");
		screen = host.start();
		assertEquals("One;Two;", rows());
		assertNull(menu().findItem(R.id.refresh));
		assertFalse(host.services.containsKey(Audio481635_PlaylistManager.class.getName()));
	}

	@Test
	public void expandableListIsExpandedSavedThenLoadedFreshOrStale() throws Exception {
		tracks("One", "Two");
		// A "Stream" entry makes the list expandable. It is expanded and then saved.
		types("Stream", "asset");
		screen = host.start();
		assertEquals("One;Two;", rows());
		assertEquals(PlaylistStatus.SAVED, Audio481635_PlaylistManager.getStatus(screen));

		tracks("New");
		types("remote");
		close();
		age(23);
		screen = host.start();
		// At 23 hours the saved list is still used, even though the arrays now hold "New".
		assertEquals("One;Two;", rows());

		close();
		age(25);
		screen = host.start();
		// At 25 hours the saved list is stale and is built again from the arrays.
		assertEquals("New;", rows());
	}

	@Test
	public void refreshSpinsUntilExpanded() {
		tracks("One");
		types("remote");
		screen = host.start();
		tracks("One", "Two");
		types("remote", "remote");
		assertTrue(menu().performIdentifierAction(R.id.refresh, 0));
		// The refresh item's action view stays expanded while the expand runs, and settling ends
		// it.
		assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
		host.settle();
		assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
		assertEquals("One;Two;", rows());
	}

	void cancel() {
		host.app.startService(new Intent("com.ixlelix.lagusaleemiklimoffline.Audio481635.PlaylistManager.action.CANCEL", null, host.app, Audio481635_PlaylistManager.class));
		host.settle();
	}

	@Test
	public void cancelEndsALoadOrAnExpand() {
		tracks("One");
		types("remote");
		screen = host.start();
		// Stopping and restarting without settling leaves a load running for cancel() to end.
		host.controller.pause().stop();
		host.settle();
		host.controller.restart().resume();
		cancel();
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio481635_PlaylistManager.getStatus(screen));

		tracks("One", "Two");
		types("remote", "remote");
		menu().performIdentifierAction(R.id.refresh, 0);
		cancel();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio481635_PlaylistManager.getStatus(screen));
		assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
		// A cancelled expand leaves the previous one-row list in place.
		assertEquals("One;", rows());
	}

	@Test
	public void nextAndPreviousMoveTheListWhenTheServiceHoldsAnother() {
		// The service holds another playlist, so next and previous move the screen's own current
		// row.
		Playlist other = new Playlist.PlaylistBuilder("other", "Other").addTracks(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"}).build();
		((AudioService) host.service(AudioService.class.getName())).setPlaylist(other);
		screen = host.start();
		click(R.id.next);
		// Next with no current track selects the first track, and previous from there wraps to the
		// last.
		assertEquals("*Morning Tone;Evening Tone;Night Tone;", rows());
		click(R.id.prev);
		assertEquals("Morning Tone;Evening Tone;*Night Tone;", rows());
		click(R.id.indicator_repeat);
		click(R.id.next);
		assertEquals("*Morning Tone;Evening Tone;Night Tone;", rows());

		click(R.id.indicator_shuffle);
		Playlist list = shown();
		// The position of track 0 in shuffle order; next must go to the entry after it, wrapping
		// modulo 3.
		int position = list.shuffleOrder.indexOf(0);
		click(R.id.next);
		assertEquals((int) list.shuffleOrder.get((position + 1) % 3), list.getCurrentIndex());
		assertTrue(rows().split(";")[list.getCurrentIndex()].startsWith("*"));
	}

	@Test
	public void gotoCurrentTrackScrollsToTheChosenTrackOrSaysThereIsNone() {
		String[] titles = new String[60];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = "T" + i;
		}
		tracks(titles);
		String[] files = new String[titles.length];
		// All 60 asset rows open the same file.
		Arrays.fill(files, "night_tone.wav");
		ShadowTrackArrays.arrays.put(R.array.Audio481635_track_files, files);
		String[] types = new String[titles.length];
		Arrays.fill(types, "asset");
		types(types);
		screen = host.start();
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Only 500 pixels high, so just the first rows are laid out.
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 500);
		select(R.id.goto_current_track);
		assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

		list.getChildAt(1).performClick();
		host.settle();
		// Scrolls to the end so T1 is off screen before asking to go to it.
		list.scrollToPosition(59);
		list.layout(0, 0, 1000, 500);
		assertFalse(visibleRows(list).contains("*T1;"));
		ShadowToast.reset();
		select(R.id.goto_current_track);
		list.layout(0, 0, 1000, 500);
		// Going to the current track scrolls T1 back into view without showing a toast.
		assertTrue(visibleRows(list).contains("*T1;"));
		assertNull(ShadowToast.getLatestToast());
	}

	static String visibleRows(RecyclerView list) {
		String text = "";
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView row = (TextView) list.getChildAt(i);
			// A bold row is the current track and is marked with "*".
			text += (row.getTypeface() != null && row.getTypeface().getStyle() == Typeface.BOLD ? "*" : "") + row.getText() + ";";
		}
		return text;
	}

	@Test
	public void shuffleAndRepeatAreKeptForTheNextStart() {
		screen = host.start();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		select(R.id.repeat_mode_all);
		close();
		screen = host.start();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, shown().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown().repeatMode);
		// Repeat all must also come back as the checked menu item.
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());

		select(R.id.shuffle_mode_off);
		click(R.id.indicator_repeat);
		close();
		screen = host.start();
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, shown().shuffleMode);
		assertEquals(Playlist.RepeatMode.OFF, shown().repeatMode);
		assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void shareSendsTheTrackDescription() {
		tracks("One", "Two");
		types("asset", "remote");
		screen = host.start();
		RoboMenuItem share = new RoboMenuItem(1);
		// Group 4 is share, and item id 1 picks the second track; the text joins the title with
		// the file.
		share.setGroupId(4);
		screen.onContextItemSelected(share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Two http://127.0.0.1/1", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	static Playlist list(String id, String... files) {
		String[] types = new String[files.length];
		Arrays.fill(types, "asset");
		// Files also serve as titles and descriptions, and every type is asset.
		return new Playlist.PlaylistBuilder(id, "Name").addTracks(files, files, files, types).build();
	}

	@Test
	public void completedTracksFollowRepeatAndShuffle() {
		Playlist list = list("id", "a", "b", "c");
		list.setCurrentIndex(2);
		// With repeat off, completing the last track does not move and returns false.
		assertFalse(list.moveNext(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(list.moveNext(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(list.moveNext(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, list.getCurrentIndex());

		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// With current index 0 at order position 1, the next track is order[2]=1. After that it
		// wraps to order[0]=2, and going back from 2 wraps to 1.
		list.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
		list.moveNext(Playlist.AdvanceReason.COMPLETED);
		assertEquals(1, list.getCurrentIndex());
		list.moveNext(Playlist.AdvanceReason.COMPLETED);
		assertEquals(2, list.getCurrentIndex());
		list.movePrevious();
		assertEquals(1, list.getCurrentIndex());
	}

	@Test
	public void playlistFileKeepsEveryFieldAndRejectsBadJson() throws Exception {
		// The non-ASCII name checks that the text survives the write and read unchanged.
		Playlist list = list("id", "a.wav", "\u00e9.wav");
		list.items.get(1).album = "Album";
		list.items.get(1).artist = "Artist";
		list.items.get(1).year = "2001";
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.setCurrentIndex(1);
		DataOutputStream out = new DataOutputStream(host.app.openFileOutput("p.json", 0));
		new Playlist.PlaylistFile(list).write(out);
		out.close();
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.read(host.app, "p.json");
		Playlist read = new Playlist(file, host.app, (byte) 0);
		assertEquals(list.items, read.items);
		assertEquals(list.shuffleOrder, read.shuffleOrder);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
		assertEquals(1, read.getCurrentIndex());
		assertTrue(read.isSamePlaylist(list));
		assertFalse(read.isSamePlaylist(list("other")));

		// A lone "{" is not valid JSON, so reading it must end in FAILED.
		Files.write(host.app.getFileStreamPath("p.json").toPath(), "{".getBytes());
		file = new Playlist.PlaylistFile();
		file.read(host.app, "p.json");
		assertEquals(Playlist.PlaylistFile.State.FAILED, file.state);
	}
}
