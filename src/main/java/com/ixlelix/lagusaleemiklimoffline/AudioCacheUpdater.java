package com.ixlelix.lagusaleemiklimoffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlelix.lagusaleemiklimoffline.CacheItem.CacheState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY is marked saved
 * and DOWNLOADED with the file at PATH, in the map registered under AUDIO_CACHE_FILENAME or else in
 * the map read from that private file, which is then written back. Answers SAVED or ERROR with
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. Started with startForegroundService, so on API 26+ each
 * start brings it to the foreground.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.showForeground(this, R.id.audio_cache_updater_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String file = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.KEY");
		final String path = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.PATH");
		String action = "com.ixlelix.lagusaleemiklimoffline.AudioCacheUpdater.broadcast.ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getMap(file);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, file);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setFileName(key, new File(path).getName());
			map.setSaved(key, true);
			map.setStatus(key, CacheState.DOWNLOADED);
			map.write(this, file);
			action = "com.ixlelix.lagusaleemiklimoffline.AudioCacheUpdater.broadcast.SAVED";
		} catch (IOException | IllegalArgumentException e) {
			// IllegalArgumentException: a stored state that is no CacheState name.
			e.printStackTrace();
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.KEY", key);
		result.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.PATH", path);
		result.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.AUTOPLAY",
				intent.getBooleanExtra("com.ixlelix.lagusaleemiklimoffline.extra.AUTOPLAY", false));
		PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlelix.lagusaleemiklimoffline.extra.AUTOPLAY_INTENT");
		result.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
