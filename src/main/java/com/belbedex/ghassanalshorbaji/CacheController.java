/*
 * A read-only view of the download cache, keyed by track uri, with a listener type through which a
 * uri's status changes are reported.
 */
package com.belbedex.ghassanalshorbaji;

/**
 * What the playlist rows read of the download cache.
 */
public interface CacheController {

	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.CacheStatus status);
	}

	/** The saved playback position in ms, or -1. */
	int getProgress(String uri);

	CacheItem.CacheStatus getStatus(String uri);

	/** Whether the whole file is in the cache. */
	boolean isCached(String uri);
}
