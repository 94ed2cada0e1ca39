package com.ixlelix.lagusaleemiklimoffline;

/**
 * The cache API implemented by AudioCacheService; it declares the listener that hears about
 * status changes of cached tracks.
 */
public interface AudioCacheApi {

	interface StatusListener {
		void onStatusChanged(String from, CacheItem.CacheState status);
	}
}
