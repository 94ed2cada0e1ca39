/*
 * Checks the track info job reached through context-menu group 6: a progress dialog shows while
 * the information is fetched, then an info dialog fills or hides its fields. Asset tracks are read
 * as WAV files, and stream tracks fetch a status page from a local HttpServer that counts its
 * requests. The tests also cover caching of an empty status, cancelling, activity recreation, and
 * direct doInBackground calls on RemoteInfoTask and AssetInfoTask with bad input.
 */
package com.ixlelix.lagusaleemiklimoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTrackArrays.class)
public class TrackInfoJobsTest {

	private final AppHost host = new AppHost();
	private HttpServer server;
	/**
	 * Counts requests answered by the status page, showing whether a fetch ran.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * Body and status code of the status page; volatile because the server thread reads what the
	 * test thread sets, and tests change them between fetches.
	 */
	private volatile String page;
	private volatile int code = 200;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private String serve(String body) throws IOException {
		page = body;
		// Port 0 lets the system pick a free port. Only /7.html is served, while the returned
		// track URL ends in /stream, so the live-stream status can only come from /7.html on the
		// stream's host.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			hits.incrementAndGet();
			byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	/**
	 * Replaces the track list with one stream pointing at the local server; the arrays must be set
	 * before start.
	 */
	private Audio481635 openStream(String body) throws IOException {
		ShadowTrackArrays.arrays.put(R.array.Audio481635_track_files, new String[] { serve(body) });
		ShadowTrackArrays.arrays.put(R.array.Audio481635_track_titles, new String[] { "Radio Iklim" });
		ShadowTrackArrays.arrays.put(R.array.Audio481635_track_descriptions, new String[] { "" });
		ShadowTrackArrays.arrays.put(R.array.Audio481635_track_types, new String[] { "stream" });
		return host.start();
	}

	/**
	 * Sends the info request without settling, so a caller can inspect or cancel the progress
	 * dialog first.
	 */
	private static void askInfo(Audio481635 screen, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
	}

	/**
	 * Returns null for a hidden field, so a null assertion means the dialog hid that field.
	 */
	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void assetTrackShowsProgressThenItsInfo() {
		Audio481635 screen = host.start();
		askInfo(screen, 0);
		// Before settling, the latest dialog is the progress; after settling, the info dialog
		// replaces it and closes it.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		host.settle();

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertFalse(progress.isShowing());
		assertEquals("Morning Tone", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
		assertEquals("A rising tone, three seconds long.", text(info, R.id.description_text));
		assertEquals(null, text(info, R.id.artist_text));
		assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
	}

	@Test
	public void liveStreamShowsItsServersStatus() throws IOException {
		// The status fields map as the assertions show: 3 listeners, 10 peak, 100 maximum, 5
		// unique and 128 kbps. Everything after the sixth comma, commas included, is the song
		// title, appended to the track title after a blank line.
		Audio481635 screen = openStream("<html><body>3,1,10,100,5,128,Ali, Siti - Lagu, Satu</body></html>");
		askInfo(screen, 0);
		host.settle();

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		String n = System.getProperty("line.separator");
		assertEquals("Radio Iklim" + n + n + "Ali, Siti - Lagu, Satu", text(info, R.id.title_text));
		assertEquals("The stream is online." + n + "Listeners: 3 (5 unique)" + n + "Peak listeners: 10" + n
				+ "Maximum listeners: 100" + n + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		assertEquals(null, text(info, R.id.description_text));
	}

	@Test
	public void streamWithoutStatusIsRememberedAndNotFetchedAgain() throws IOException {
		Audio481635 screen = openStream("<html><body>not a status</body></html>");
		askInfo(screen, 0);
		host.settle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Radio Iklim", text(info, R.id.title_text));
		assertEquals(null, text(info, R.id.shoutcast_text));
		// Asking again must show the dialog from the remembered empty result, and the hit counter
		// stays at 1.
		info.cancel();
		host.settle();

		askInfo(screen, 0);
		host.settle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Radio Iklim", text(ShadowDialog.getLatestDialog(), R.id.title_text));
		assertEquals(1, hits.get());
	}

	@Test
	public void cancellingTheProgressStopsTheFetch() throws IOException {
		Audio481635 screen = openStream("<html><body>3,1,10,100,5,128,Song</body></html>");
		askInfo(screen, 0);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Cancelled before settling: no new dialog appears and the page is never requested.
		progress.cancel();
		host.settle();

		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());
		assertEquals(0, hits.get());
	}

	@Test
	public void pendingFetchAndDialogSurviveRotation() {
		host.start();
		askInfo(host.controller.get(), 2);
		// Recreating before the fetch finishes still shows the info on the new activity; the later
		// orientation change also recreates it, and the dialog comes back with its description.
		host.controller.recreate();
		host.settle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Night Tone", text(info, R.id.title_text));

		Audio481635 rotated = host.controller.get();
		Configuration landscape = new Configuration(rotated.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		host.controller.configurationChange(landscape);
		host.settle();
		assertNotSame(rotated, host.controller.get());
		info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Night Tone", text(info, R.id.title_text));
		assertEquals("A low falling tone, three seconds long.", text(info, R.id.description_text));
	}

	@Test
	public void unreadableStatusPagesGiveEmptyMetadata() throws IOException {
		String uri = serve("3,1,10,100,5,128,Song");
		// The task is built with null, and only doInBackground runs, on the test thread. Each of
		// three bad pages yields the shared empty instance: no body tags, a non-numeric bitrate,
		// and a 404 with a valid body.
		assertSame(StreamMetadata.empty(), new RemoteInfoTask(null).doInBackground(uri));
		page = "<body>3,1,10,100,5,fast,Song</body>";
		assertSame(StreamMetadata.empty(), new RemoteInfoTask(null).doInBackground(uri));
		code = 404;
		page = "<body>3,1,10,100,5,128,Song</body>";
		assertSame(StreamMetadata.empty(), new RemoteInfoTask(null).doInBackground(uri));
	}

	@Test
	public void wavTitleComesFromItsInfoChunk() throws IOException {
		byte[] title = "Lagu Satu\0".getBytes(StandardCharsets.UTF_8);
		// 86 bytes: a 12-byte RIFF header with size 78 (86 minus 8), a junk chunk of odd size 3
		// padded to 4, a 22-byte LIST chunk (INFO, INAM, its size and the 10-byte title), fmt
		// after LIST, and an empty data chunk. The reader must skip the pad byte and must not
		// expect fmt first.
		ByteBuffer wav = ByteBuffer.allocate(86).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(78).put("WAVE".getBytes());
		wav.put("junk".getBytes()).putInt(3).put(new byte[4]);
		wav.put("LIST".getBytes()).putInt(22).put("INFOINAM".getBytes()).putInt(title.length).put(title);
		// PCM, 2 channels, 44100 Hz and byte rate 176400; the last int packs block align 4 and 16
		// bits per sample, little-endian. The bitrate is 176400 × 8 / 1000 = 1411.2, read as 1411.
		wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2).putInt(44100).putInt(176400).putInt(0x100004);
		wav.put("data".getBytes()).putInt(0);
		StreamMetadata metadata = new AssetInfoTask(null).doInBackground(descriptor(wav.array()));
		// The trailing NUL of INAM is dropped from the title.
		assertEquals("Lagu Satu", metadata.getSongTitle());
		assertEquals(1411, metadata.bitrate);

		// Data without a RIFF header gives the shared empty metadata.
		assertSame(StreamMetadata.empty(), new AssetInfoTask(null).doInBackground(descriptor("ID3 not a wave".getBytes())));
	}

	/**
	 * Writes the bytes to a temporary file and wraps it as a read-only descriptor covering offset
	 * 0 to their length.
	 */
	private static AssetFileDescriptor descriptor(byte[] bytes) throws IOException {
		File file = File.createTempFile("track", ".wav");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, bytes.length);
	}
}
