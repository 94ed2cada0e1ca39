/*
 * Tests the audio cache through the player screen's context menu against a local HTTP server.
 * ShadowTrackArrays gives the screen four remote tracks, each pointing at one path on that server.
 * Each test opens the screen through AppHost and registers a local receiver that turns every cache
 * broadcast into a short "ACTION detail" string in heard. It then picks menu items by group and
 * position and either settles or only delivers starts. Finally it checks files, CacheItem states,
 * saved map files, the request count and the download notification. The 's' path stalls after 100
 * bytes until release opens, so a download can be acted on while it is still running.
 */
package com.ixlelix.lagusaleemiklimoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlelix.lagusaleemiklimoffline.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTrackArrays.class)
public class CacheJobsTest {

	/**
	 * Prefix of the app's action and extra names; for example, it is joined with
	 * "AudioCache.broadcast.SAVED".
	 */
	private static final String X = "com.ixlelix.lagusaleemiklimoffline.";
	// a: audio, h: an HTML page, n: not found, s: sends 100 bytes, then the rest once released.
	private static final String[] NAMES = {"a.wav", "h.wav", "n.wav", "s.wav"};
	/**
	 * Counts every request the server handles, which lets a test prove that a cached or queued
	 * track was never fetched.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Opens once the 's' response has sent its first 100 bytes.
	 */
	private final CountDownLatch partSent = new CountDownLatch(1);
	/**
	 * Holds back the rest of the 's' response until a test or stop() counts it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final List<String> heard = new ArrayList<>();
	private HttpServer server;
	private AppHost host;
	private Audio481635 screen;
	private AudioCacheService cache;

	@Before
	public void serve() throws Exception {
		// StorageState.isAvailable accepts only MEDIA_MOUNTED, so storage is marked mounted before
		// anything opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, and url() reads it back afterwards.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool adds threads as needed, so a handler blocked on 's' does not hold up the
		// other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			// The first character after "/" selects the behaviour; "/s.wav" gives 's'.
			char kind = exchange.getRequestURI().getPath().charAt(1);
			// Every body is 20000 zero bytes, which is why progress tops out at 20000 and a stored
			// file is 20000 bytes long.
			byte[] body = new byte[20000];
			exchange.getResponseHeaders().set("Content-Type", kind == 'h' ? "text/html; charset=utf-8" : "audio/wav");
			// Only 'n' gets 404. 'h' gets 200 but a text/html type.
			exchange.sendResponseHeaders(kind == 'n' ? 404 : 200, body.length);
			OutputStream out = exchange.getResponseBody();
			if (kind == 's') {
				out.write(body, 0, 100);
				out.flush();
				partSent.countDown();
				try {
					// Blocks this server thread mid-response.
					release.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				out.write(body, 100, body.length - 100);
			} else {
				out.write(body);
			}
			exchange.close();
		});
		server.start();
		// AppHost's constructor resets ShadowTrackArrays, so the arrays are put only after it has
		// been built.
		host = new AppHost();
		String[] files = new String[NAMES.length];
		for (int i = 0; i < files.length; i++) {
			files[i] = url(i);
		}
		ShadowTrackArrays.arrays.put(R.array.Audio481635_track_files, files);
		ShadowTrackArrays.arrays.put(R.array.Audio481635_track_titles, NAMES);
		ShadowTrackArrays.arrays.put(R.array.Audio481635_track_descriptions, NAMES);
		ShadowTrackArrays.arrays.put(R.array.Audio481635_track_types, new String[] {"remote", "remote", "remote", "remote"});
	}

	@After
	public void stop() {
		// Releasing first lets a handler still blocked on 's' finish before the server stops.
		release.countDown();
		server.stop(0);
	}

	private String url(int position) {
		// Position 3, for example, gives the path /s.wav on this server's port.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + NAMES[position];
	}

	private Notification downloadNotification() {
		// Null once the cache has cancelled its download notification.
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification);
	}

	private void open() {
		screen = host.start();
		cache = host.service(AudioCacheService.class.getName());
		IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
		for (String action : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "SAVED"}) {
			filter.addAction(X + "AudioCache.broadcast." + action);
		}
		// An intent's categories must all be present in the filter, so broadcasts that carry the
		// default category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// ERROR broadcasts carry their text in extra.ERROR_MESSAGE, and the others carry
				// extra.STATUS.
				String detail = intent.getStringExtra(X + (action.endsWith("ERROR") ? "extra.ERROR_MESSAGE" : "extra.STATUS"));
				if (action.endsWith("PROGRESS")) {
					Notification n = downloadNotification();
					// Progress is read from the notification instead, for example "20000 "
					// followed by the file name.
					detail = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
				}
				// Keeps only the last dotted segment of the action, so a STATUS_CHANGE with status
				// QUEUED is recorded as "STATUS_CHANGE QUEUED".
				heard.add(action.substring(action.lastIndexOf('.') + 1) + (detail != null ? " " + detail : ""));
			}
		}, filter);
	}

	private void menu(int group, int position) {
		// The item id is the track position and the group chooses the action; in these tests 12
		// downloads, 13 cancels and 19 deletes.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	/** Delivers service starts without waiting for the workers, which run on their own threads. */
	private void deliver() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = host.system.getNextStartedService()) != null; ) {
			// Start id 0 is used and no background work runs, so the download keeps going on its
			// own thread.
			host.service(intent.getComponent().getClassName()).onStartCommand(intent, 0, 0);
		}
	}

	private void startSlowDownload() throws Exception {
		open();
		menu(12, 3);
		deliver();
		// Waits until the 's' download is halfway through its transfer.
		assertTrue(partSent.await(20, TimeUnit.SECONDS));
	}

	private String downloaded() {
		open();
		menu(12, 0);
		host.settle();
		return cache.getPath(url(0));
	}

	private void command(String action, String file) {
		host.app.startService(new Intent(X + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
				.putExtra(X + "extra.FILENAME", file));
		host.settle();
	}

	private void writeMap(String file, String uri) throws Exception {
		AudioCacheMap map = new AudioCacheMap(null);
		map.setSaved(uri, true);
		map.write(host.app, file);
	}

	/**
	 * The shared map and the screen's own file both merge in, and the screen file is deleted. A
	 * screen file written later is not merged on restart.
	 */
	@Test
	public void bindOpensTheSharedCacheAndMergesTheScreensFileOnce() throws Exception {
		writeMap("audio_cache.dat", "shared");
		writeMap("Audio481635_cache.dat", "old");
		open();
		assertTrue(cache.isSaved("shared"));
		assertTrue(cache.isSaved("old"));
		assertFalse(host.app.getFileStreamPath("Audio481635_cache.dat").exists());

		writeMap("Audio481635_cache.dat", "again");
		host.controller.stop();
		host.controller.restart();
		host.settle();
		assertFalse(cache.isTracked("again"));
		assertTrue(cache.isSaved("old"));
	}

	@Test
	public void downloadStoresTheTrackAndSavesTheMapAtItsEnd() throws Exception {
		String path = downloaded();
		String name = new File(path).getName();
		assertTrue(heard.containsAll(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING",
				"PROGRESS 20000 " + name, "STATUS_CHANGE DOWNLOADED", "DOWNLOADED")));
		// The map is saved after the download's other broadcasts have been sent.
		assertEquals("SAVED", heard.get(heard.size() - 1));
		assertEquals(20000, new File(path).length());
		assertTrue(cache.isSaved(url(0)));
		assertNull(downloadNotification());
		assertEquals(name, AudioCacheMap.read(host.app, "audio_cache.dat").getItem(url(0)).fileName);

		heard.clear();
		menu(12, 0);
		host.settle();
		assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), heard);
		// Asking again is answered from the cache, and the server still counts one request.
		assertEquals(1, requests.get());
		assertNull(downloadNotification());
	}

	@Test
	public void refusedAndMissingDownloadsEndInError() {
		open();
		menu(12, 1);
		menu(12, 2);
		host.settle();
		assertTrue(heard.containsAll(Arrays.asList("ERROR 404 Not Found",
				"ERROR The server sent text/html; charset=utf-8 instead of audio.")));
		for (int i = 1; i <= 2; i++) {
			assertEquals(CacheState.ERROR, cache.getItem(url(i)).state);
			assertFalse(new File(cache.getPath(url(i))).exists());
			assertFalse(new File(cache.getPath(url(i)) + ".part").exists());
		}
		assertNull(downloadNotification());
	}

	@Test
	public void cancelEndsTheRunningAndAQueuedDownload() throws Exception {
		// Track 3 is running and held open, track 0 queues behind it, and then both are cancelled
		// through group 13.
		startSlowDownload();
		menu(12, 0);
		deliver();
		menu(13, 3);
		menu(13, 0);
		deliver();
		release.countDown();
		host.settle();
		for (int i : new int[] {0, 3}) {
			assertEquals(CacheState.CANCELLED, cache.getItem(url(i)).state);
			assertFalse(new File(cache.getPath(url(i))).exists());
			assertFalse(new File(cache.getPath(url(i)) + ".part").exists());
		}
		// Only the held download ever reached the server; the queued one never did.
		assertEquals(1, requests.get());
		assertTrue(heard.contains("SAVED"));

		menu(12, 0);
		host.settle();
		assertTrue(cache.isSaved(url(0)));
	}

	@Test
	public void deleteRemovesTheFileAndClearsTheEntry() {
		String path = downloaded();
		heard.clear();
		menu(19, 0);
		host.settle();
		assertFalse(new File(path).exists());
		assertFalse(cache.isSaved(url(0)));
		assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED"), heard);
	}

	@Test
	public void saveThenLoadGivesBackTheEntries() {
		downloaded();
		// A progress value of 1234 must survive the save and the load.
		cache.setProgress(url(0), 1234);
		command("SAVE_CACHE", "b.dat");
		command("LOAD_CACHE", "b.dat");
		AudioCacheMap loaded = AudioCacheService.getMap("b.dat");
		assertNotSame(cache.cacheMap, loaded);
		CacheItem item = loaded.getItem(url(0));
		CacheItem saved = cache.getItem(url(0));
		assertEquals(Arrays.asList(true, saved.fileName, CacheState.DOWNLOADED, 1234),
				Arrays.asList(item.saved, item.fileName, item.state, item.progress));
	}

	@Test
	public void downloadsForAnotherCacheFileAreRecordedThereOrReleased() throws Exception {
		startSlowDownload();
		menu(12, 2);
		deliver();
		// Switches the cache file while 's' is still downloading and after the 'n' download has
		// been queued.
		cache.setCurrentFile("next.dat", false);
		release.countDown();
		host.settle();
		assertTrue(AudioCacheMap.read(host.app, "audio_cache.dat").isSaved(url(3)));
		assertFalse(cache.isTracked(url(3)));
		assertTrue(heard.contains("DOWNLOADED"));
		assertNull(downloadNotification());

		// The failed download is asked for again.
		menu(12, 2);
		host.settle();
		// The server is asked for 's', then 'n', then 'n' again: three requests.
		assertEquals(3, requests.get());
	}

	@Test
	public void downloadAndPlayThenThePlaybackItems() {
		open();
		// Group 11 downloads track 0 and then plays it.
		menu(11, 0);
		host.settle();
		AudioService player = host.service(AudioService.class.getName());
		assertTrue(cache.isSaved(url(0)));
		assertTrue(player.isPlaying());
		assertEquals(url(0), player.getCurrentItem().uri);

		menu(16, 0);
		host.settle();
		assertTrue(player.isPaused());
		cache.setProgress(url(0), 1234);
		// Group 18 sets the saved progress back to 0, and group 16 pauses.
		menu(18, 0);
		host.settle();
		assertEquals(0, cache.getItem(url(0)).progress);
		menu(17, 0);
		host.settle();
		assertTrue(player.isStopped());
		// Group 17 stops, and group 14 plays track 3 directly.
		menu(14, 3);
		host.settle();
		assertTrue(player.isPlaying());
		assertEquals(url(3), player.getCurrentItem().uri);
	}
}
