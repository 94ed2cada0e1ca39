package com.ixlelix.lagusaleemiklimoffline;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's metadata for the track info dialog. The result goes to
 * the listener on the main thread, unless the task was cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {

	public interface Listener {
		void onTrackInfo(StreamMetadata metadata);
	}

	private final Listener listener;

	protected TrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		listener.onTrackInfo(metadata);
	}
}
