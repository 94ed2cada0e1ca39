package com.ixlelix.lagusaleemiklimoffline;

/**
 * One entry of an AudioCacheMap: the name of the downloaded file in the map's directory, whether
 * that file is saved, the track's cache state and its stored progress.
 */
public class CacheItem {

	public boolean saved;
	public CacheState state = CacheState.NONE;
	public String fileName = "";
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}
}
