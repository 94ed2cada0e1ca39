/*
 * Handles each request on the IntentService worker thread, one at a time. The ringtone type picks
 * both the shared folder and the MediaStore flag. The source is opened from the assets or from a
 * file path, and its MIME type comes from the file extension. From Android Q on, MediaStore
 * creates the entry first and the track is copied into it. Before Q the file is copied into the
 * public folder and then registered by its path. The new content URI becomes the default sound.
 */
package com.ixlelix.lagusaleemiklimoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track into the shared ringtones, notifications or alarms folder, registers it with
 * MediaStore and makes it the default sound of that type. The result is broadcast locally as
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private LocalBroadcastManager broadcastManager;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.ixlelix.lagusaleemiklimoffline.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.ixlelix.lagusaleemiklimoffline.SetRingtoneService.AUDIO_FOLDER");
		// Any type other than NOTIFICATION or ALARM takes the ringtone folder and flag, but the
		// raw type is still the one passed when the default is set.
		int type = intent.getIntExtra("com.ixlelix.lagusaleemiklimoffline.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);
		String directory;
		String flag;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flag = MediaStore.Audio.Media.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				flag = MediaStore.Audio.Media.IS_ALARM;
				break;
			default:
				directory = Environment.DIRECTORY_RINGTONES;
				flag = MediaStore.Audio.Media.IS_RINGTONE;
				break;
		}
		// Any exception in this block, including one from a missing extra, is sent as an ERROR
		// broadcast carrying its toString.
		try {
			InputStream in;
			String name;
			if (item.isAsset()) {
				// Asset paths are relative to the playlist folder when one is set.
				String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
				in = getAssets().open(path);
				name = new File(path).getName();
			} else {
				String path = Uri.parse(item.uri).getPath();
				in = new FileInputStream(path);
				name = new File(path).getName();
			}
			String mimeType = null;
			int dot = name.lastIndexOf('.');
			if (dot >= 0) {
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.TITLE, item.title);
			values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			values.put(flag, true);
			Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: MediaStore makes the file in the shared folder and takes the copy.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(contentUri, values);
				// A null uri skips the copy and is reported as an error below.
				if (uri != null) {
					// copy closes both streams once it finishes.
					copy(in, getContentResolver().openOutputStream(uri));
				}
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				// A file of the same name already in the folder is overwritten.
				copy(in, new FileOutputStream(file));
				String path = file.getAbsolutePath();
				values.put(MediaStore.Audio.Media.DATA, path);
				// An entry left from setting the same file before would block the insert.
				getContentResolver().delete(contentUri, MediaStore.Audio.Media.DATA + "=?", new String[] { path });
				uri = getContentResolver().insert(contentUri, values);
			}
			if (uri == null) {
				broadcastError("Unable to add " + name + " to the media store");
				return;
			}
			// Sets the system default for this type to the new MediaStore entry.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (Exception e) {
			broadcastError(e.toString());
			return;
		}
		// The success broadcast carries no extras, and CATEGORY_DEFAULT matches receivers that
		// filter on it.
		Intent result = new Intent();
		result.setAction("com.ixlelix.lagusaleemiklimoffline.SetRingtoneService.RINGTONE_SET");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(result);
	}

	/**
	 * try-with-resources closes both streams even when a read or write fails, and the IOException
	 * still reaches the caller.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try (InputStream input = in; OutputStream output = out) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
		}
	}

	private void broadcastError(String message) {
		Intent intent = new Intent();
		intent.setAction("com.ixlelix.lagusaleemiklimoffline.SetRingtoneService.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The message may be null, for example when an exception's toString gives one.
		intent.putExtra("com.ixlelix.lagusaleemiklimoffline.SetRingtoneService.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

}
