package com.ixlelix.lagusaleemiklimoffline;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of tracks with a current index, a shuffle order and shuffle and repeat modes. It
 * is built from the resource arrays by PlaylistBuilder and kept in a private JSON file through
 * PlaylistFile.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistTrigger { AUTOMATIC }

	public enum AdvanceReason { MANUAL, COMPLETED }

	public String id;
	public String name;
	public String ownerClassName;
	public String folder;
	public String title;
	public String author;
	public String description;
	public String version;
	public PlaylistTrigger trigger;
	public PlaylistBuilder.PlaylistSource source;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	public ArrayList<Integer> shuffleOrder = new ArrayList<Integer>();
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	int currentIndex = -1;

	Playlist(PlaylistBuilder builder) {
		id = builder.id != null ? builder.id : builder.name;
		name = builder.name;
		ownerClassName = builder.ownerClassName;
		title = builder.title;
		author = builder.author;
		description = builder.description;
		version = builder.version;
		trigger = builder.trigger;
		source = builder.source;
		shuffleMode = builder.shuffleMode;
		repeatMode = builder.repeatMode;
		items.addAll(builder.items);
		shuffle();
	}

	/**
	 * Builds the playlist that file.read parsed.
	 */
	public Playlist(PlaylistFile file, Context context, byte flags) {
		JSONObject json = file.json;
		id = json.optString("id", null);
		name = json.optString("name", null);
		ownerClassName = json.optString("ownerClassName", null);
		folder = json.optString("folder", null);
		title = json.optString("title", null);
		author = json.optString("author", null);
		description = json.optString("description", null);
		version = json.optString("version", null);
		if (json.has("trigger")) {
			trigger = PlaylistTrigger.valueOf(json.optString("trigger"));
		}
		if (json.has("source")) {
			source = PlaylistBuilder.PlaylistSource.valueOf(json.optString("source"));
		}
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		JSONArray array = json.optJSONArray("items");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			AudioItem audioItem = new AudioItem(item.optString("uri", null), item.optString("title", null),
					item.optString("description", null), AudioItem.Type.valueOf(item.optString("type")));
			audioItem.album = item.optString("album", null);
			audioItem.artist = item.optString("artist", null);
			audioItem.year = item.optString("year", null);
			items.add(audioItem);
		}
		array = json.optJSONArray("shuffleOrder");
		for (int i = 0; array != null && i < array.length(); i++) {
			shuffleOrder.add(array.optInt(i));
		}
		currentIndex = json.optInt("currentIndex", -1);
	}

	/**
	 * True when a track type in the resources is not bundled with the app (remote or stream); such
	 * a list is kept in a file and refreshed. A list of bundled tracks is built from the arrays.
	 */
	public static boolean isExpandable(Context context) {
		for (String type : context.getResources().getStringArray(R.array.Audio481635_track_types)) {
			AudioItem.Type trackType = AudioItem.Type.parse(type);
			if (trackType == AudioItem.Type.REMOTE || trackType == AudioItem.Type.LIVE_STREAM) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Playlists are shared with the playback service without locking, so they are compared and
	 * swapped on the main thread only.
	 */
	public static void validate() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Playlists must be handed over on the main thread");
		}
	}

	public int size() {
		return items.size();
	}

	/**
	 * The same logical list: the same id, whatever its tracks or state.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Makes a new random play order of all the items.
	 */
	public void shuffle() {
		shuffleOrder = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			shuffleOrder.add(i);
		}
		Collections.shuffle(shuffleOrder);
	}

	int indexAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
	}

	int positionOf(int index) {
		return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf(index) : index;
	}

	/**
	 * Goes back one track in play order, from the first to the last.
	 */
	public boolean movePrevious() {
		if (items.isEmpty()) {
			return false;
		}
		int position = currentIndex == -1 ? 0 : positionOf(currentIndex);
		currentIndex = indexAt(position > 0 ? position - 1 : items.size() - 1);
		return true;
	}

	/**
	 * Goes on one track in play order. A completed track repeats under ONE_TRACK; past the last
	 * track the list starts over under ALL_TRACKS or when the user asked, otherwise it stays and
	 * returns false.
	 */
	public boolean moveNext(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		int position = currentIndex == -1 ? -1 : positionOf(currentIndex);
		if (position + 1 < items.size()) {
			currentIndex = indexAt(position + 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
			currentIndex = indexAt(0);
			return true;
		}
		return false;
	}

	/**
	 * Builds a playlist from the four parallel resource arrays (files, titles, descriptions,
	 * types). Without an id the name is the id, so every build of one list is the same playlist.
	 */
	public static class PlaylistBuilder {

		/**
		 * Where a list came from (RESOURCES) and how far a build has run.
		 */
		public enum PlaylistSource { RESOURCES, PENDING, RUNNING, DONE, CANCELLED }

		final String id;
		public String name;
		public String ownerClassName;
		public PlaylistTrigger trigger;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public PlaylistSource source;
		public volatile PlaylistSource state = PlaylistSource.PENDING;
		public String title;
		public String author;
		public String description;
		public String version;
		final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
		volatile boolean cancelled;

		public PlaylistBuilder(Context context) {
			this(null, null);
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			items.clear();
			addTracks(files, titles, descriptions, types);
		}

		/**
		 * Appends the tracks, stopping early once cancelled.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = PlaylistSource.RUNNING;
			for (int i = 0; i < files.length; i++) {
				if (cancelled) {
					return this;
				}
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));
			}
			state = PlaylistSource.DONE;
			return this;
		}

		public Playlist build() {
			return new Playlist(this);
		}

		public void cancel() {
			cancelled = true;
			state = PlaylistSource.CANCELLED;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * A playlist stored as JSON in a private file, with the time it was written.
	 */
	public static class PlaylistFile {

		public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile State state = State.PENDING;
		public long timestamp;
		Playlist playlist;
		JSONObject json;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Reads and parses the private file; FileNotFoundException when there is none. Bad JSON
		 * leaves the state FAILED, and a read cancelled meanwhile is not parsed.
		 */
		public void read(Context context, String filename) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(filename);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			if (isCancelled()) {
				return;
			}
			try {
				json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				timestamp = json.getLong("timestamp");
				state = State.DONE;
			} catch (JSONException e) {
				state = State.FAILED;
			}
		}

		/**
		 * Writes the playlist as UTF-8 JSON, stamped with the current time.
		 */
		public void write(DataOutputStream dos) throws IOException {
			timestamp = System.currentTimeMillis();
			try {
				JSONObject out = new JSONObject();
				out.put("timestamp", timestamp);
				out.put("id", playlist.id);
				out.put("name", playlist.name);
				out.put("ownerClassName", playlist.ownerClassName);
				out.put("folder", playlist.folder);
				out.put("title", playlist.title);
				out.put("author", playlist.author);
				out.put("description", playlist.description);
				out.put("version", playlist.version);
				out.put("trigger", playlist.trigger != null ? playlist.trigger.name() : null);
				out.put("source", playlist.source != null ? playlist.source.name() : null);
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("currentIndex", playlist.currentIndex);
				out.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject entry = new JSONObject();
					entry.put("uri", item.uri);
					entry.put("title", item.title);
					entry.put("description", item.description);
					entry.put("album", item.album);
					entry.put("artist", item.artist);
					entry.put("year", item.year);
					entry.put("type", item.type.name());
					array.put(entry);
				}
				out.put("items", array);
				dos.write(out.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}
}
