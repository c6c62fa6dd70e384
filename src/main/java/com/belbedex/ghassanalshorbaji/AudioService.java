package com.belbedex.ghassanalshorbaji;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the podcasts' playlists.
 */
public class AudioService extends Service {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/**
	 * Called by the playlist managers on their worker threads with a list read from its file.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
	}

	/**
	 * Called by the playlist managers with the list whose entries were just expanded.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
