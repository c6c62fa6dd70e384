/*
 * IntentService that loads one cache index per intent on its worker thread and publishes it with
 * AudioCacheService.putCacheMap. It then broadcasts the outcome locally as an action ending in
 * LOADED, FILE_NOT_FOUND or ERROR. The reply echoes the file name and the MERGE_AND_DELETE flag so
 * a receiver can match it to the request.
 */
package com.belbedex.ghassanalshorbaji;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file, in the order asked, and publishes the map under the file's name
 * through AudioCacheService.putCacheMap before reporting LOADED.
 */
public class AudioCacheLoader extends IntentService {

	private static final String BROADCAST = "com.belbedex.ghassanalshorbaji.AudioCacheLoader.broadcast.";
	private static final String EXTRA_FILENAME = "com.belbedex.ghassanalshorbaji.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.belbedex.ghassanalshorbaji.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			// The map is published only when the read succeeds, so a failed read leaves anything
			// already published under that name untouched.
			AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		final Intent broadcast = new Intent(BROADCAST + result);
		// The default category lets receivers whose intent filters list it match the broadcast.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
