/*
 * Foreground IntentService that writes the cache map published under a file name back to that
 * file, then broadcasts SAVED or ERROR along with the file name. It enters the foreground in
 * onCreate with a quiet notification that AudioCacheUpdater also uses, and it handles requests one
 * at a time on its worker thread.
 */
package com.belbedex.ghassanalshorbaji;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map AudioCacheService published under a file name to that file. Started as a
 * foreground service, so the write finishes even when the app leaves the screen.
 */
public class AudioCacheSaver extends IntentService {

	private static final String BROADCAST = "com.belbedex.ghassanalshorbaji.AudioCacheSaver.broadcast.";
	private static final String EXTRA_FILENAME = "com.belbedex.ghassanalshorbaji.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The quiet notification the cache's helper services run in the foreground with.
	 */
	static Notification buildNotification(Context context) {
		// setOnlyAlertOnce keeps repeated posts of this notification from alerting again.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOnlyAlertOnce(true)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Both cache services use the same notification id, so the one that runs replaces the
		// other's notification instead of adding a second.
		startForeground(R.id.audio_cache_notification, buildNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		// ERROR is also the result when nothing is published under the name, in which case nothing
		// is written.
		String result = "ERROR";
		if (map != null) {
			try {
				// write holds the map's lock, so changes from other threads wait until the file is
				// written.
				map.write(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		final Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
