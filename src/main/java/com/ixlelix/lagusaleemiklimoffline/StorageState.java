package com.ixlelix.lagusaleemiklimoffline;

import android.os.Environment;

/**
 * Tells whether the external storage that holds the cached files is mounted for writing.
 */
public class StorageState {

	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
