package com.ixlelix.lagusaleemiklimoffline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: its uri (an asset file name, a file or an http(s) address), its type and
 * the text shown for it. Parcelable, so it travels in intents and in the saved instance state.
 */
public class AudioItem implements Parcelable {

	/**
	 * Kind of track, as named in the track types resource array ("asset", "file", "remote",
	 * "stream").
	 */
	public enum Type {
		FILE, ASSET, REMOTE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * Case-insensitive; "stream" names a live stream.
		 */
		static Type parse(String name) {
			return "stream".equalsIgnoreCase(name) ? LIVE_STREAM : valueOf(name.toUpperCase(Locale.US));
		}
	}

	static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE);

	public String title;
	public String album;
	public String artist;
	public String year;
	public String description;
	public String uri;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	protected AudioItem(Parcel in) {
		title = in.readString();
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		description = in.readString();
		uri = in.readString();
		type = Type.valueOf(in.readString());
	}

	/**
	 * The one shared item that stands for no track.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isRemote() {
		return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isDownloadable() {
		return isRemote() && !type.isLiveStream();
	}

	/**
	 * Both items name the same track: their uris match after normalizeUri, ignoring case.
	 */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && b != null && a.uri != null && b.uri != null
				&& normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	/**
	 * Decodes escapes, trims and drops trailing slashes, so differently written forms of one uri
	 * compare equal.
	 */
	public static String normalizeUri(String uri) {
		if (uri == null) {
			return null;
		}
		String normalized = Uri.decode(uri).trim();
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return Objects.equals(title, other.title) && Objects.equals(album, other.album)
				&& Objects.equals(artist, other.artist) && Objects.equals(year, other.year)
				&& Objects.equals(description, other.description) && Objects.equals(uri, other.uri)
				&& type == other.type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(title, album, artist, year, description, uri, type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(description);
		dest.writeString(uri);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
