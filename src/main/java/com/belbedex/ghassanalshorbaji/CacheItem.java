/*
 * Holds one cache entry's state as public mutable fields. CacheStatus names each download and
 * playback state and maps it to a string resource for display.
 */
package com.belbedex.ghassanalshorbaji;

import android.content.Context;

/**
 * One entry of the download cache: its status, saved playback position and downloaded file.
 */
public class CacheItem {

	public enum CacheStatus {
		NONE(R.string.status_none),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		READY(R.string.status_ready),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		PLAYING(R.string.status_playing),
		STREAMING(R.string.status_streaming),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped);

		private final int labelId;

		CacheStatus(int labelId) {
			this.labelId = labelId;
		}

		/**
		 * The label is resolved through the given context, so the text comes from whatever string
		 * resources that context selects.
		 */
		public String getLabel(Context context) {
			return context.getString(labelId);
		}
	}

	/**
	 * One shared instance: every call to empty() returns this same object, so a write to its
	 * public fields reaches every holder.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public CacheStatus status = CacheStatus.NONE;
	/** Whether the file at path holds the whole download. */
	public boolean downloaded;
	/** The downloaded file's name in the cache directory. */
	public String fileName;
	/** The path of the downloaded file. */
	public String path;
	/** The saved playback position in ms; -1 for none. */
	public int progress = -1;

	public static CacheItem empty() {
		return EMPTY;
	}
}
