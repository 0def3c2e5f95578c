package com.elvezo.inc.persela;

import android.os.Environment;

/**
 * The cache's settings. The app has no settings screen, so the cache is always on and never
 * downloads by itself.
 */
public class CacheSettings {

	public static boolean isEnabled() {
		return true;
	}

	public static boolean isAutoDownloadEnabled() {
		// Downloads therefore happen only when asked for.
		return false;
	}

	/**
	 * The cache folder is on external storage, usable only while it is mounted.
	 */
	public static boolean isStorageAvailable() {
		// Checked on each call, since the storage can be unmounted at any time.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
