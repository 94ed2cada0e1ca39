/*
 * Keeps an in-memory map of cached audio items for the current cache file and runs separate
 * loader, saver, downloader and updater services to fill, persist and extend it. Requests arrive
 * as onStartCommand actions or as direct calls through the binder. Each worker reports back by
 * local broadcast, and the four inner receivers turn those reports into map updates and into this
 * service's own AudioCache broadcasts. Maps pass between the services through the static cacheMaps
 * registry, keyed by file name. onCreate must run first, since it obtains broadcastManager and
 * registers the receivers that every later step relies on.
 */
package com.ixlelix.lagusaleemiklimoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlelix.lagusaleemiklimoffline.AudioCacheMap.MapListener;
import com.ixlelix.lagusaleemiklimoffline.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Name of the cache file whose map is cacheMap; empty means none. download() sends it to the
	 * downloader as AUDIO_CACHE_FILENAME, and the receivers compare it on return to tell whether a
	 * result belongs to the current map.
	 */
	String currentFile = "";

	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * Names of the single file whose loader and saver results are accepted; results that name any
	 * other file are ignored. loadFile and startSaver refuse to start a second worker for the same
	 * name, and the fields go back to "" once a result arrives.
	 */
	private String loadingFile;
	private String savingFile;
	/**
	 * Source URIs whose downloads this service follows. The set is created on first use and set
	 * back to null once it empties, so every reader checks for null first.
	 */
	private Set<String> downloadingUris;
    
	// File to load once the running save has finished.
	private String pendingFile = "";
	
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * needsSave compares these. Status changes and merges set lastAccessTime; a SAVED result sets
	 * lastSaveTime to saveStartTime, the time its saver was started, so a change made while the
	 * saver writes still needs a save. Both start at 0, so a fresh service needs no save.
	 */
	private long lastAccessTime;
	private long lastSaveTime;
	private long saveStartTime;

	private AudioCacheApi.StatusListener listener;
	
	/**
	 * Number of downloads queued by download(). Each result handler lowers it and clamps it at 0;
	 * reaching 0 saves the cache and leaves the foreground.
	 */
	private int activeDownloads;
	
	LocalBroadcastManager broadcastManager;
	
	
	// Maps handed between this service and the saver/loader services, keyed by file name.
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * An empty name is ignored and a null map removes the entry. The registry is a
	 * ConcurrentHashMap created on first use, so the saver and loader services can read it
	 * alongside this service.
	 */
	public static void registerMap(String fileName, AudioCacheMap map) {
		if (fileName == null || fileName.length() <= 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cacheMaps != null) {
			if (map != null) {
				cacheMaps.put(fileName, map);
			} else {
				cacheMaps.remove(fileName);
			}
		}
	}
	
	/**
	 * Returns null for an empty name, or before any map has been registered.
	 */
	public static AudioCacheMap getMap(String fileName) {
		if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(fileName);
		}
		return null;
	}
	
	/**
	 * Reports a delete that the map performed itself as a DELETED broadcast on success, or as an
	 * ERROR broadcast naming the path.
	 */
	private MapListener mapListener = new MapListener() {

		@Override
		public final void onDeleteResult(String from, String path, boolean success) {
			if (success) {
				broadcastDeleted(from, path);
			} else {
				broadcastErrorFor(from, getString(R.string.unable_to_delete_file, path));
			}
		}
		
	};
	
	
	/**
	 * onCreate replaces this map only when it is null or EMPTY, and in either case attaches
	 * statusListener to it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
	
	/**
	 * Every status change marks the cache dirty through lastAccessTime, broadcasts STATUS_CHANGE,
	 * and then informs the single external listener if one is set.
	 */
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {

		@Override
		public final void onStatusChanged(String from, CacheState status) {
			lastAccessTime = System.currentTimeMillis();
			broadcastStatusChange(from, status);
			if (listener != null) {
				listener.onStatusChanged(from, status);
			}
		}
		
	};

	/**
	 * The flag lives in the private "AudioCacheService" preferences under "notfound_" plus the
	 * name. An empty name gives false; a null name must not be passed, because length() is called
	 * on it first.
	 */
	static boolean isNotFound(Context appContext, String fileName) {
		if (fileName.length() <= 0) {
			return false;
		}
		SharedPreferences settings = appContext.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (settings != null) {
			return settings.getBoolean("notfound_" + fileName, false);
		}
		return false;
	}
	
	/**
	 * The flag is stored persistently, and apply() writes it in the background. Nothing in this
	 * class clears it.
	 */
	private static void markNotFound(Context appContext, String fileName) {
		if (fileName == null || fileName.length() <= 0) {
			return;
		}
		SharedPreferences settings = appContext.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + fileName, true);
				editor.apply();
			}
		}
	}
	
	/**
	 * Example: a change at 5000 after a saver started at 4000 reported SAVED gives lastSaveTime
	 * 4000, and 5000 > 4000, so another save is needed.
	 */
	private boolean needsSave() {
		return lastAccessTime > lastSaveTime;
	}
	
	/**
	 * Saves only the map of currentFile, and only when it is dirty.
	 */
	private void saveCache() {
		if (needsSave()) {
			startSaver(currentFile, cacheMap);
		}
	}
	
	/**
	 * The map is registered before the saver starts, because the saver looks it up by name. A file
	 * that is already being saved is skipped, so each name has at most one saver. On Android O and
	 * later the saver is started as a foreground service, so it must call startForeground itself.
	 */
	private void startSaver(String file, AudioCacheMap map) {
		if (file == null || file.length() <= 0 || map == null) {
			return;
		}
		if (file.equals(savingFile)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerMap(file, map);
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.FILENAME", file);
		savingFile = file;
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}
	
	final void saveFile(String file) {
		startSaver(file, cacheMap);
	}
	
	/**
	 * Does not register a map; the loader's result is handled by AudioCacheLoaderReceiver. If the
	 * file was waiting in pendingFile, starting it here clears that wait.
	 */
	final void loadFile(String file) {
		if (file == null || file.length() <= 0 || file.equals(loadingFile)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.FILENAME", file);
		loadingFile = file;
		startService(intent);
		if (file.equals(pendingFile)) {
			pendingFile = "";
		}
	}
	
	/**
	 * With no map registered under the name, an empty map is created and registered, and a loader
	 * is started to fill it. Otherwise the registered map is reused with this service's listeners
	 * attached, and when merge is true the entries of the map in use are merged into it. Example:
	 * switching from A to a registered B with merge true calls B.mergeFrom(mapA), and B becomes
	 * cacheMap.
	 */
	final void setCurrentFile(String file, boolean merge) {
		AudioCacheMap map = getMap(file);
		if (map == null) {
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = statusListener;
			registerMap(file, cacheMap);
			loadFile(file);
		} else {
			map.mapListener = mapListener;
			map.statusListener = statusListener;
			if (merge && cacheMap != null && map != cacheMap) {
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		currentFile = file;
	}
	
	/**
	 * Built once and then reused, so content text and progress set by one caller carry into the
	 * next build(). download() resets the text to "" before going foreground.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * These delegates are no-ops once onDestroy has set cacheMap to null, and the getters then
	 * return empty defaults.
	 */
	public final void setProgress(String search, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(search, progress);
		}
	}
	
	public final void setStatus(String search, CacheState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(search, status);
		}
	}
	
	public final void setSaved(String search, boolean saved) {
		if (cacheMap != null) {
			cacheMap.setSaved(search, saved);
		}
	}
	
	public final CacheItem getItem(String search) {
		if (cacheMap != null) {
			return cacheMap.getItem(search);
		}
		return CacheItem.empty();
	}
	
	public final boolean isTracked(String search) {
		if (cacheMap != null) {
			return cacheMap.isTracked(search);
		}
		return false;
	}
	
	public final boolean isSaved(String search) {
		if (cacheMap != null) {
			return cacheMap.isSaved(search);
		}
		return false;
	}
	
	public final String getPath(String search) {
		if (cacheMap != null) {
			return cacheMap.getPath(search);
		}
		return "";
	}
	
	/**
	 * The path of a cached file, named as in CacheItem.fileName, in the map's directory.
	 */
	public final String getFilePath(String fileName) {
		// Falls back to the EMPTY map's directory when no map is set.
		return new File((cacheMap != null ? cacheMap : AudioCacheMap.EMPTY).getDirectory(), fileName).getAbsolutePath();
	}
	
	/**
	 * Saves nothing: callers save first. The file's map stays registered, because the saver they
	 * started looks it up by name; only currentFile is cleared when it is that file.
	 */
	final void closeCache(String file) {
		if (file != null && file.equals(currentFile)) {
			currentFile = "";
		}
	}
	
	/**
	 * A null URI, or no download being followed, gives false.
	 */
	final boolean isDownloading(String from) {
		return downloadingUris != null && from != null && downloadingUris.contains(from);
	}
	
	/**
	 * Starts a download without overwriting, without autoplay and with no autoplay intent.
	 */
	public final boolean download(String from) {
		return download(from, false, false, null);
	}
	
	/**
	 * Returns true when already downloading, when the saved file is already on disk
	 * (ALREADY_IN_CACHE is broadcast), or when a download is queued. Returns false for a null or
	 * empty URI, no map, or unavailable storage. Only a queued download raises the foreground
	 * notification and activeDownloads, since only its result lowers them.
	 */
	public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isDownloading(from)) {
			return true;
		}
		if (cacheMap != null && from != null && from.length() > 0) {
			// With overwrite set, the saved-file check is skipped and the URI is downloaded again.
			if (!overwrite && cacheMap.isSaved(from)) {
				String path = cacheMap.getPath(from);
				// If the item is marked saved but its file is gone, this branch is skipped and the
				// code goes on to queue a new download.
				if (new File(path).exists()) {
					cacheMap.setStatus(from, CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.ixlelix.lagusaleemiklimoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.FROM_URI", from);
					intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			// The status is set to QUEUED before the downloader starts, so listeners see it first.
			// The directory is created and a file name is stored in the map, so that getPath
			// returns the download's target.
			if (StorageState.isAvailable()) {
				cacheMap.setStatus(from, CacheState.QUEUED);
				new File(cacheMap.getDirectory()).mkdirs();
				String fileName = cacheMap.createFileName(from);
				cacheMap.setFileName(from, fileName);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.FROM_URI", from);
				intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.TO_PATH", cacheMap.getPath(from));
				intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.AUTOPLAY", autoplay);
				// The current cache file goes with the request, so the receivers can match the
				// result to the right map even after currentFile has changed.
				intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader is always sent false here; the overwrite parameter only decides
				// whether the saved-file check runs.
				intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.OVERWRITE", false);
				// Responses of type text/html are listed as unacceptable to the downloader.
				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				intent.putStringArrayListExtra("com.ixlelix.lagusaleemiklimoffline.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableTypes);
				startService(intent);
				// Tracking, counting and the foreground notification happen only after the
				// downloader has been started. The notification uses the same id that PROGRESS
				// updates later reuse.
				trackDownload(from);
				Notification notification = getNotificationBuilder().setContentText("").build();
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns false unless storage is available and the URI is marked saved. If the file exists,
	 * deletion runs asynchronously and the map is updated in its callback. If the file is already
	 * missing, the item is marked unsaved and READY at once. An empty path returns true and
	 * changes nothing.
	 */
	public final boolean delete(final String from) {
		if (cacheMap != null && from != null && from.length() > 0 && StorageState.isAvailable()
				&& cacheMap.isSaved(from)) {
			final String path = cacheMap.getPath(from);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					// On success the item is marked unsaved and READY and DELETED is broadcast; on
					// failure an ERROR naming the path is broadcast.
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onDeleteResult(boolean success) {
							if (success) {
								cacheMap.setSaved(from, false);
								cacheMap.setStatus(from, CacheState.READY);
								broadcastDeleted(from, path);
								return;
							}
							broadcastErrorFor(from, getString(R.string.unable_to_delete_file, path));
						}
					}).execute(path);
					return true;
				}
				cacheMap.setSaved(from, false);
				cacheMap.setStatus(from, CacheState.READY);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * A general error: FILE is empty and no message is attached, unlike broadcastErrorFor.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.ixlelix.lagusaleemiklimoffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastErrorFor(String search, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.ixlelix.lagusaleemiklimoffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.FILE", search);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The status is sent as its enum name, so receivers must rebuild it with valueOf.
	 */
	private void broadcastStatusChange(String file, CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.ixlelix.lagusaleemiklimoffline.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.STATUS", status.name());
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Adds the URI to the set, creating an ArraySet if the set is null; a URI already present is
	 * not added twice.
	 */
	private void trackDownload(String from) {
		if (downloadingUris == null) {
			downloadingUris = new android.support.v4.util.ArraySet<>();
		}
		downloadingUris.add(from);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only on Android O and later. This low-importance channel is
		// hidden on the lock screen, and its id "audio_cache" matches the one the builder uses.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = statusListener;
		// Each receiver is registered once, and only for its worker's actions with the default
		// category that every broadcast in this code adds.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlelix.lagusaleemiklimoffline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixlelix.lagusaleemiklimoffline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ixlelix.lagusaleemiklimoffline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixlelix.lagusaleemiklimoffline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixlelix.lagusaleemiklimoffline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlelix.lagusaleemiklimoffline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ixlelix.lagusaleemiklimoffline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ixlelix.lagusaleemiklimoffline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Registering the saver receiver clears any stale saving name.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlelix.lagusaleemiklimoffline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ixlelix.lagusaleemiklimoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.ixlelix.lagusaleemiklimoffline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ixlelix.lagusaleemiklimoffline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			// Hears the updater that records downloads in a cache file other than the current one.
			IntentFilter filter = new IntentFilter("com.ixlelix.lagusaleemiklimoffline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.ixlelix.lagusaleemiklimoffline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.ixlelix.lagusaleemiklimoffline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// The receivers are unregistered first, so no worker result arrives while the service
		// shuts down. savingFile is cleared before saveCache, so startSaver does not skip the
		// current file. The map stays in the registry for that saver, and only its listeners are
		// detached.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCache();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.mapListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM make no change here beyond starting the service. Every other listed
		// action maps to one method, and START_NOT_STICKY stops the system from restarting the
		// service with a null intent.
		final String action = intent.getAction();
		if (!action.equals("com.ixlelix.lagusaleemiklimoffline.AudioCache.action.START")) {
			if (action.equals("com.ixlelix.lagusaleemiklimoffline.AudioCache.action.SAVE_CACHE")) {
				String file = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.FILENAME");
				// An empty or missing FILENAME falls back to currentFile, for both SAVE_CACHE and
				// LOAD_CACHE.
				if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
					file = currentFile;
				}
				// With ONLY_IF_CHANGED set, the save runs only when needsSave reports unsaved
				// changes.
				if (!intent.getBooleanExtra("com.ixlelix.lagusaleemiklimoffline.extra.ONLY_IF_CHANGED", false) || needsSave()) {
					saveFile(file);
				}
			} else if (action.equals("com.ixlelix.lagusaleemiklimoffline.AudioCache.action.LOAD_CACHE")) {
				String file = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.FILENAME");
				loadFile((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0 ? currentFile : file);
			} else if (!action.equals("com.ixlelix.lagusaleemiklimoffline.AudioCache.action.SET_ITEM")) {
				if (action.equals("com.ixlelix.lagusaleemiklimoffline.AudioCache.action.DOWNLOAD")) {
					download(intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.FROM_URI"),
							intent.getBooleanExtra("com.ixlelix.lagusaleemiklimoffline.extra.OVERWRITE", false),
							intent.getBooleanExtra("com.ixlelix.lagusaleemiklimoffline.extra.AUTOPLAY", false),
							intent.getParcelableExtra("com.ixlelix.lagusaleemiklimoffline.extra.AUTOPLAY_INTENT"));
				} else if (action.equals("com.ixlelix.lagusaleemiklimoffline.AudioCache.action.DELETE")) {
					delete(intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.FROM_URI"));
				}
			}
		}
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}
	
	@SuppressWarnings("WeakerAccess")
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.ixlelix.lagusaleemiklimoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String file = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.FILENAME");
				if (file != null && file.length() > 0) {
					// Merge path: the loaded map takes in the current entries, becomes cacheMap
					// and is registered under currentFile. The loaded file's copy in app-private
					// storage is deleted, the name is flagged as not found, and its registry entry
					// is dropped. Example: with B current and A loaded for merging, map A gets B's
					// entries and is stored under B.
					if (intent.getBooleanExtra("com.ixlelix.lagusaleemiklimoffline.extra.MERGE_AND_DELETE", false)) {
						boolean merged = false;
						if (!file.equals(currentFile)) {
							final AudioCacheMap mapLoaded = getMap(file);
							if (mapLoaded != null) {
								mapLoaded.mapListener = mapListener;
								mapLoaded.statusListener = statusListener;
								if (mapLoaded != cacheMap && cacheMap != null) {
									mapLoaded.mergeFrom(cacheMap);
								}
								cacheMap = mapLoaded;
								registerMap(currentFile, cacheMap);
								File tempFile = getFileStreamPath(file);
								final String tempPath = tempFile.getAbsolutePath();
								if (tempFile.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleteResult(boolean success) {
										}
									}).execute(tempPath);
								}
								markNotFound(AudioCacheService.this, file);
								if (cacheMaps != null) {
									cacheMaps.remove(file);
								}
								merged = true;
							}
						}
						// Only a merge that actually happened marks the cache dirty and broadcasts
						// LOADED.
						if (merged) {
							lastAccessTime = System.currentTimeMillis();
							broadcastLoaded(file);
						}
						return;
					}
					if (file.equals(currentFile)) {
						// If a map is registered under this name, entries made while loading are
						// merged into it and it becomes cacheMap.
						setCurrentFile(file, true);
						if (file.equals(pendingFile)) {
							pendingFile = "";
						}
						lastAccessTime = System.currentTimeMillis();
						broadcastLoaded(file);
						loadingFile = "";
					}
				}

				return;
			}

			if ("com.ixlelix.lagusaleemiklimoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String file = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.FILENAME");
				// A cancel is reported only for the file this service was loading.
				if (file != null && file.equals(loadingFile)) {
					broadcastCancelled(file);
					loadingFile = "";
				}

				return;
			}
			
			if ("com.ixlelix.lagusaleemiklimoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String file = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.FILENAME");
				// For a merge, a missing file only sets the flag and broadcasts no error.
				if (intent.getBooleanExtra("com.ixlelix.lagusaleemiklimoffline.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, file);
					return;
				}

				if (file != null && file.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}

				return;
			}

			if ("com.ixlelix.lagusaleemiklimoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String file = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.FILENAME");
				// Errors while loading a file for a merge are dropped without a broadcast.
				if (intent.getBooleanExtra("com.ixlelix.lagusaleemiklimoffline.extra.MERGE_AND_DELETE", false)) {
					return;
				}

				if (file != null && file.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}

	}
	
	
	
	@SuppressWarnings("WeakerAccess")
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.ixlelix.lagusaleemiklimoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String file = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					// Changes made after the saver was started may be missing from the file, so
					// they still need a save.
					lastSaveTime = saveStartTime;
					broadcastSaved(file);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}

				return;
			}

			if ("com.ixlelix.lagusaleemiklimoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String file = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					broadcastCancelled(file);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}

				return;
			}

			if ("com.ixlelix.lagusaleemiklimoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String file = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The cache file name comes from the extra set in download(), so isCurrentFile is
			// false for downloads queued under another current file.
			final String fileName = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrentFile = fileName != null && fileName.equals(currentFile);

			if ("com.ixlelix.lagusaleemiklimoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String from = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.FROM_URI");
				// Accepted when the result is for the current file or the map already tracks the
				// URI. The URI is added to downloadingUris without raising activeDownloads.
				if (from != null && from.length() > 0 &&
						(isCurrentFile || cacheMap.isTracked(from))) {
					final String toPath = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.TO_PATH");
					cacheMap.setStatus(from, CacheState.DOWNLOADING);
					trackDownload(from);
					broadcastDownloading(from, toPath);
				}
			}

			if ("com.ixlelix.lagusaleemiklimoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String from = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					boolean fromDownloads = false;
					// The saved flag is set before the status change, so the dirty stamp from
					// statusListener covers both.
					if (isCurrentFile || cacheMap.isTracked(from)) {
						final String toPath = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.TO_PATH");
						cacheMap.setSaved(from, true);
						cacheMap.setStatus(from, CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.ixlelix.lagusaleemiklimoffline.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlelix.lagusaleemiklimoffline.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									// A cancelled autoplay intent is ignored; the download still
									// counts as finished.
									pendingIntent.send();
								} catch (PendingIntent.CanceledException ignore) {
								}
							}
						}
						// Computed before the URI is removed below, since isDownloading would then
						// report false.
						fromDownloads = isCurrentFile || isDownloading(from);
                        if (downloadingUris != null) {
							downloadingUris.remove(from);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						broadcastDownloaded(from, toPath);
						if (fromDownloads) {
							// Example: two queued downloads give 2. The first DOWNLOADED leaves 1;
							// the second leaves 0, which saves the cache and removes the
							// notification.
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCache();
								stopForeground(true);
							}
						}
					}
					// Downloads for another cache file are recorded there by the updater.
					if (!isCurrentFile) {
                    	final String toPath = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.TO_PATH");
						if (fileName != null && fileName.length() > 0 && from != null && from.length() > 0 && toPath != null && toPath.length() > 0) {
							// All of the downloader's extras, including AUTOPLAY and its intent,
							// are copied so that the updater's SAVED broadcast can start playback.
							// KEY and PATH name the item and file to record.
							Intent updateIntent = new Intent("com.ixlelix.lagusaleemiklimoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.AUDIO_CACHE_FILENAME", fileName);
							updateIntent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.KEY", from);
							updateIntent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
				return;
			}

			if ("com.ixlelix.lagusaleemiklimoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String from = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.FROM_URI");
				if (from != null && from.length() > 0 &&
						(isCurrentFile || cacheMap.isTracked(from))) {
					// Example: a TO_PATH of "/data/a/song.mp3" shows "song.mp3". A backslash is
					// tried only when there is no slash, and a path with neither is shown whole.
					final long current = intent.getLongExtra("com.ixlelix.lagusaleemiklimoffline.extra.PROGRESS_BYTES", 0L);
					final long contentLength = intent.getLongExtra("com.ixlelix.lagusaleemiklimoffline.extra.TOTAL_BYTES", 0L);
					final String toPath = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.TO_PATH");
					String file = "";
					if (toPath != null) {
						file = toPath;
						int idx = file.lastIndexOf('/');
						if (idx < 0) {
							idx = file.lastIndexOf('\\');
						}
						if (idx >= 0) {
							file = file.substring(idx + 1);
						}
					}
					Notification progressNotification = getNotificationBuilder()
							.setContentText(file)
							.setProgress((int) contentLength, (int) current, false)
							.build();
					// Reusing the foreground notification id updates that notification instead of
					// adding a second one.
					notificationManager.notify(
							R.id.audio_download_notification,
							progressNotification
					);
				}
				return;
			}


			if ("com.ixlelix.lagusaleemiklimoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String from = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					// After a switch of the current file the new map may not track this URI; the
					// download is still released below.
					if (isCurrentFile || cacheMap.isTracked(from)) {
						cacheMap.setStatus(from, CacheState.CANCELLED);
					}
					boolean fromDownloads = isCurrentFile || isDownloading(from);
					if (fromDownloads) {
						if (downloadingUris != null) {
							downloadingUris.remove(from);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCache();
							stopForeground(true);
						}
					}
				}
				return;
			}
			
			if ("com.ixlelix.lagusaleemiklimoffline.FileDownloader.broadcast.ERROR".equals(action)) {
				final String from = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					// After a switch of the current file the new map may not track this URI; the
					// download is still released below.
					if (isCurrentFile || cacheMap.isTracked(from)) {
						cacheMap.setStatus(from, CacheState.ERROR);
					}
					final String errorMessage = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.ERROR_MESSAGE");
					// A downloader message is forwarded with the URI; without one, a general error
					// is broadcast.
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorFor(from, errorMessage);
					} else {
						broadcastError();
					}
					boolean fromDownloads = isCurrentFile || isDownloading(from);
					if (fromDownloads) {
						if (downloadingUris != null) {
							downloadingUris.remove(from);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCache();
							stopForeground(true);
						}
					}
				}
			}
		}
		
	}
	
	@SuppressWarnings("WeakerAccess")
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.ixlelix.lagusaleemiklimoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.PATH");
					// Playback for another cache file starts here, once the updater has recorded
					// the download.
					if (intent.getBooleanExtra("com.ixlelix.lagusaleemiklimoffline.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlelix.lagusaleemiklimoffline.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException ignore) {
							}
						}
					}
					if (isDownloading(key)) {
						if (downloadingUris != null) {
							downloadingUris.remove(key);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCache();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
				return;
			}

			if ("com.ixlelix.lagusaleemiklimoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.KEY");
				if (key != null && key.length() > 0) {
					// Cancel and error from the updater broadcast nothing; they only release a
					// followed download.
					if (isDownloading(key)) {
						if (downloadingUris != null) {
							downloadingUris.remove(key);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCache();
							stopForeground(true);
						}
					}
				}
				return;
			}

			if ("com.ixlelix.lagusaleemiklimoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isDownloading(key)) {
						if (downloadingUris != null) {
							downloadingUris.remove(key);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCache();
							stopForeground(true);
						}
					}
				}
			}
		}

	}

	/**
	 * These helpers send through LocalBroadcastManager, so only receivers inside this app process
	 * see them.
	 */
	final void broadcastLoaded(String file) {
		Intent intent = new Intent();
		intent.setAction("com.ixlelix.lagusaleemiklimoffline.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.FILENAME", file);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String file) {
		Intent intent = new Intent();
		intent.setAction("com.ixlelix.lagusaleemiklimoffline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.FILENAME", file);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastSaved(String file) {
		Intent intent = new Intent();
		intent.setAction("com.ixlelix.lagusaleemiklimoffline.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.FILENAME", file);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String from, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.ixlelix.lagusaleemiklimoffline.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.FROM_URI", from);
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDownloading(String from, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.ixlelix.lagusaleemiklimoffline.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.FROM_URI", from);
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(String from, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.ixlelix.lagusaleemiklimoffline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.FROM_URI", from);
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
}
