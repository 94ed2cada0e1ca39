package com.ixlelix.lagusaleemiklimoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map in the private file FILENAME on its worker thread, registers it with
 * AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND or ERROR. Every answer
 * carries FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String file = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.FILENAME");
		String action;
		try {
			AudioCacheService.registerMap(file, AudioCacheMap.read(this, file));
			action = "com.ixlelix.lagusaleemiklimoffline.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			action = "com.ixlelix.lagusaleemiklimoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException | IllegalArgumentException e) {
			// IllegalArgumentException: a stored state that is no CacheState name.
			e.printStackTrace();
			action = "com.ixlelix.lagusaleemiklimoffline.AudioCacheLoader.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.FILENAME", file);
		result.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.ixlelix.lagusaleemiklimoffline.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
