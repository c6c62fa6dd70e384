/*
 * Static settings for the download cache: whether shared storage is mounted, and whether
 * auto-download is on.
 */
package com.belbedex.ghassanalshorbaji;

import android.os.Environment;

/**
 * The storage and download settings the cache works by; callable from any thread.
 */
public final class StorageUtils {

	/** Set from the preferences by PodcastPreferences. */
	static volatile boolean autoDownload;

	private StorageUtils() {
	}

	/**
	 * Whether shared storage, where downloads are kept, is mounted for writing.
	 */
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Whether queued downloads start by themselves when a list is shown.
	 */
	public static boolean isAutoDownloadEnabled() {
		return autoDownload;
	}
}
