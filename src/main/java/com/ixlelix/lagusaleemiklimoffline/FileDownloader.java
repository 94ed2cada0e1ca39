package com.ixlelix.lagusaleemiklimoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH on its worker thread, one request at a time, through a ".part"
 * file that is renamed when complete. Answers DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR as local broadcasts carrying all the request's extras. CANCEL is handled in
 * onStartCommand so it reaches the running download as well as queued ones.
 */
public class FileDownloader extends IntentService {

	// URIs cancelled but not yet reached by their download; the CANCEL request itself, handled
	// after every download queued before it, clears its entry.
	private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private volatile String currentUri;
	// Checked by the copy loop of the running download.
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.ixlelix.lagusaleemiklimoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			final String from = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.FROM_URI");
			if (from != null) {
				cancelledUris.add(from);
				if (from.equals(currentUri)) {
					cancelled = true;
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String from = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.FROM_URI");
		if ("com.ixlelix.lagusaleemiklimoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelledUris.remove(from);
			return;
		}
		// cancelled is reset before currentUri is published, so a CANCEL arriving meanwhile is
		// seen either here in cancelledUris or by the copy loop.
		cancelled = false;
		currentUri = from;
		if (cancelledUris.remove(from)) {
			cancelled = true;
		}
		download(intent, from);
		currentUri = null;
	}

	private void download(Intent request, String from) {
		final File target = new File(request.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.TO_PATH"));
		if (cancelled) {
			broadcastManager.sendBroadcast(reply(request, "com.ixlelix.lagusaleemiklimoffline.FileDownloader.broadcast.CANCELLED"));
			return;
		}
		if (!request.getBooleanExtra("com.ixlelix.lagusaleemiklimoffline.extra.OVERWRITE", false) && target.exists()) {
			broadcastManager.sendBroadcast(reply(request, "com.ixlelix.lagusaleemiklimoffline.FileDownloader.broadcast.DOWNLOADED"));
			return;
		}
		broadcastManager.sendBroadcast(reply(request, "com.ixlelix.lagusaleemiklimoffline.FileDownloader.broadcast.DOWNLOADING"));
		final File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			final String accept = request.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			if (code / 100 != 2) {
				broadcastError(request, code + " " + connection.getResponseMessage());
				return;
			}
			// The media type is compared without parameters such as "; charset=utf-8".
			final String contentType = connection.getContentType();
			final ArrayList<String> refused = request.getStringArrayListExtra("com.ixlelix.lagusaleemiklimoffline.extra.UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && refused != null
					&& refused.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
				broadcastError(request, getString(R.string.error_unacceptable_content_type, contentType));
				return;
			}
			final long total = connection.getContentLength();
			long bytes = 0;
			long lastProgressTime = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					bytes += count;
					// At most two PROGRESS broadcasts a second; the first chunk always sends one.
					long now = System.currentTimeMillis();
					if (now - lastProgressTime >= 500) {
						lastProgressTime = now;
						broadcastManager.sendBroadcast(reply(request, "com.ixlelix.lagusaleemiklimoffline.FileDownloader.broadcast.PROGRESS")
								.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.PROGRESS_BYTES", bytes)
								.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.TOTAL_BYTES", total));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				part.delete();
				cancelledUris.remove(from);
				broadcastManager.sendBroadcast(reply(request, "com.ixlelix.lagusaleemiklimoffline.FileDownloader.broadcast.CANCELLED"));
			} else if (part.renameTo(target)) {
				broadcastManager.sendBroadcast(reply(request, "com.ixlelix.lagusaleemiklimoffline.FileDownloader.broadcast.DOWNLOADED"));
			} else {
				part.delete();
				broadcastError(request, null);
			}
		} catch (IOException e) {
			part.delete();
			broadcastError(request, e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private Intent reply(Intent request, String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent.putExtras(request);
	}

	private void broadcastError(Intent request, String message) {
		broadcastManager.sendBroadcast(reply(request, "com.ixlelix.lagusaleemiklimoffline.FileDownloader.broadcast.ERROR")
				.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.ERROR_MESSAGE", message));
	}
}
