package com.ixlelix.lagusaleemiklimoffline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.ixlelix.lagusaleemiklimoffline.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by track URI. Used from the main thread and from
 * background tasks, so the entries live in a ConcurrentHashMap. Setters start tracking an unknown
 * URI; statusListener hears every change of an entry's state. read and write keep the map in an
 * app-private file.
 */
public class AudioCacheMap {

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public interface MapListener {
		void onDeleteResult(String from, String path, boolean success);
	}

	public MapListener mapListener;
	public AudioCacheApi.StatusListener statusListener;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(MapListener mapListener) {
		this.mapListener = mapListener;
	}

	private CacheItem find(String uri) {
		return uri != null ? items.get(uri) : null;
	}

	private CacheItem track(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			items.putIfAbsent(uri, new CacheItem());
			item = items.get(uri);
		}
		return item;
	}

	public final void setProgress(String uri, int progress) {
		track(uri).progress = progress;
	}

	public final void setStatus(String uri, CacheState status) {
		CacheItem item = track(uri);
		if (item.state != status) {
			item.state = status;
			AudioCacheApi.StatusListener listener = statusListener;
			if (listener != null) {
				listener.onStatusChanged(uri, status);
			}
		}
	}

	public final void setSaved(String uri, boolean saved) {
		track(uri).saved = saved;
	}

	public final void setFileName(String uri, String fileName) {
		track(uri).fileName = fileName;
	}

	public final CacheItem getItem(String uri) {
		CacheItem item = find(uri);
		return item != null ? item : CacheItem.empty();
	}

	public final boolean isTracked(String uri) {
		return find(uri) != null;
	}

	public final boolean isSaved(String uri) {
		CacheItem item = find(uri);
		return item != null && item.saved;
	}

	public final CacheState getState(String uri) {
		CacheItem item = find(uri);
		return item != null ? item.state : CacheState.NONE;
	}

	/**
	 * Empty when the URI is untracked or has no file name yet.
	 */
	public final String getPath(String uri) {
		CacheItem item = find(uri);
		if (item == null || item.fileName.length() <= 0) {
			return "";
		}
		return new File(getDirectory(), item.fileName).getAbsolutePath();
	}

	/**
	 * A folder of the app's in the shared music directory, the same for every map.
	 */
	public final String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
				"lagusaleemiklimoffline").getAbsolutePath();
	}

	/**
	 * The last path segment of the URI, made safe for a file name, behind the URI's hash code so
	 * tracks of the same name from different places do not collide.
	 */
	public final String createFileName(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() <= 0) {
			name = "audio";
		}
		return Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * Copies every entry of other into this map, replacing entries for the same URI.
	 */
	public final void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem from = entry.getValue();
			CacheItem item = track(entry.getKey());
			item.saved = from.saved;
			item.state = from.state;
			item.fileName = from.fileName;
			item.progress = from.progress;
		}
	}

	/**
	 * Throws FileNotFoundException when the private file does not exist.
	 */
	static AudioCacheMap read(Context context, String file) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(file)));
		try {
			AudioCacheMap map = new AudioCacheMap(null);
			for (int count = in.readInt(); count > 0; count--) {
				String uri = in.readUTF();
				CacheItem item = new CacheItem();
				item.fileName = in.readUTF();
				item.saved = in.readBoolean();
				item.state = CacheState.valueOf(in.readUTF());
				item.progress = in.readInt();
				map.items.put(uri, item);
			}
			return map;
		} finally {
			in.close();
		}
	}

	final void write(Context context, String file) throws IOException {
		Map<String, CacheItem> entries = new HashMap<String, CacheItem>(items);
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE)));
		try {
			out.writeInt(entries.size());
			for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.fileName);
				out.writeBoolean(item.saved);
				out.writeUTF(item.state.name());
				out.writeInt(item.progress);
			}
		} finally {
			out.close();
		}
	}
}
