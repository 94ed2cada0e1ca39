package com.ixlelix.lagusaleemiklimoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME into that private file on
 * its worker thread and answers SAVED, or ERROR when no map is registered or writing fails. It is
 * started with startForegroundService, so on API 26+ each start brings it to the foreground.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService must come to the foreground promptly on API
	 * 26+; the saver and the updater show this notification on the "audio_cache" channel.
	 */
	static void showForeground(Service service, int id) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
					.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
					.setSmallIcon(android.R.drawable.ic_menu_save)
					.build());
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		showForeground(this, R.id.audio_cache_saver_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String file = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getMap(file);
		String action = "com.ixlelix.lagusaleemiklimoffline.AudioCacheSaver.broadcast.ERROR";
		if (map != null) {
			try {
				map.write(this, file);
				action = "com.ixlelix.lagusaleemiklimoffline.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.FILENAME", file);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
