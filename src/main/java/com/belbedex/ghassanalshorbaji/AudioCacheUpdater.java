/*
 * Foreground IntentService that handles only SET_DOWNLOADED. It takes the map published for the
 * file name, or reads the file, or starts a new map when the file is missing; it then records the
 * key as downloaded at the given path and writes the map back. The outcome goes out as a local
 * broadcast ending in SAVED or ERROR that carries all of the request's extras.
 */
package com.belbedex.ghassanalshorbaji;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache index that is not the current one: the map published
 * under that name, or else its file, gets KEY downloaded at PATH and is written back.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String ACTION_SET_DOWNLOADED = "com.belbedex.ghassanalshorbaji.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST = "com.belbedex.ghassanalshorbaji.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.belbedex.ghassanalshorbaji.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.belbedex.ghassanalshorbaji.extra.KEY";
	private static final String EXTRA_PATH = "com.belbedex.ghassanalshorbaji.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with any other action are ignored and get no broadcast.
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		final String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra(EXTRA_KEY);
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, fileName);
				} catch (FileNotFoundException e) {
					// A missing index starts a fresh map at the default size, so the first
					// finished download for that name creates the file.
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// The path is set first, so the entry is complete before setDownloaded and setStatus
			// notify any listener. Each of these calls creates the entry if it is missing.
			map.setPath(key, intent.getStringExtra(EXTRA_PATH));
			map.setDownloaded(key, true);
			// setStatus returns early when the entry is already DOWNLOADED.
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			map.write(this, fileName);
			result = "SAVED";
		} catch (IOException e) {
			// Read, parse and write failures all end here with ERROR. A published map may still
			// hold the change even though it isn't on disk.
			e.printStackTrace();
		}
		// The request's extras go back with the result, so AUTOPLAY and its intent reach the
		// cache service.
		final Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
