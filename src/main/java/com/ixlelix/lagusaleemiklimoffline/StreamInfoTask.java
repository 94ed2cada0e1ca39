package com.ixlelix.lagusaleemiklimoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's song title and bitrate from the file or stream at its uri with
 * MediaMetadataRetriever. Gives StreamMetadata.empty() when the source tells neither.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

	public StreamInfoTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	protected StreamMetadata doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
			if (title == null && bitrate == null) {
				return StreamMetadata.empty();
			}
			// The retriever gives bits per second; the dialog shows kbps.
			return new StreamMetadata(0, 0, 0, 0, 0, bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0, title);
		} catch (RuntimeException ex) {
			return StreamMetadata.empty();
		} finally {
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}
}
