/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving the current playlist to a
 * file. Each job sets a status that is kept both in a volatile field and in SharedPreferences, so
 * other components can query it through static helpers such as isLoadingOrExpanding. Each job
 * reports its result as a local broadcast. The loaded or expanded playlist is kept in a static
 * field shared with the rest of the app, and AudioService is told of each successful load or
 * expansion. Cancel requests are caught in onStartCommand on the main thread, which flags the
 * running loader or expander while onHandleIntent is still busy with it.
 */
package com.belbedex.ghassanalshorbaji;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * An {@link android.app.IntentService} subclass for managing async tasks, such as loading and
 * saving playlists.
 */
public class Podcast_1580206523_220afed61e_PlaylistManager extends IntentService {

	// The currently loaded or expanded playlist, shared with the rest of the app
	private static Playlist currentPlaylist = null;

	/**
	 * Set in onCreate; every broadcast sent from onHandleIntent and its helpers relies on it being
	 * non-null, and those broadcasts stay inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager = null;

	// Used to cancel the playlist loading or expanding operations
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by a cancel intent in onStartCommand on the main thread and read by onHandleIntent on
	 * the worker thread, hence volatile; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled = false;


	public Podcast_1580206523_220afed61e_PlaylistManager() {
		super("Podcast_1580206523_220afed61e_PlaylistManager");
	}

	/**
	 * Holds the last status passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name, so callers set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String ACTION_PREFIX = "com.belbedex.ghassanalshorbaji.Podcast_1580206523_220afed61e.PlaylistManager.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// The action to perform in the onHandleIntent method
	private static final String ACTION = getActionPrefix() + "action";

	private static final String ACTION_LOAD = ACTION + ".LOAD";
	private static final String ACTION_EXPAND = ACTION + ".EXPAND";
	private static final String ACTION_SAVE = ACTION + ".SAVE";
	private static final String ACTION_CANCEL_LOADING = ACTION + ".CANCEL";

	/**
	 * Only builds the LOAD intent addressed to this service; no work happens until the caller
	 * starts the service with it.
	 */
	static Intent createLoadIntent(Context context, String jsonfilename) {
		Intent intent = new Intent(ACTION_LOAD, null,
								   context, Podcast_1580206523_220afed61e_PlaylistManager.class);
		// Always load a playlist, regardless of how old it is.
		intent.putExtra(EXTRA_FILENAME, jsonfilename);
		// 0 means always load the playlist (never discard)
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	// The name of the file to load or save
	private static final String EXTRA = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra";
	private static final String EXTRA_FILENAME = EXTRA + ".FILENAME";
	// The maximum age in milliseconds after which the playlist will be discarded (if any exists)
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + ".MAX_AGE_MILLISECS";

	// The resource ids for expanding the playlist
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + ".SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + ".TRACK_TYPES_RES_ID";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private static final String BROADCAST = getActionPrefix() + "broadcast";

	private static final String BROADCAST_SAVED = BROADCAST + ".PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST + ".ERROR";
	private static final String BROADCAST_LOADED = BROADCAST + ".PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = BROADCAST + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = BROADCAST + ".PLAYLIST_EXPANDED";

	private static final String EXTRA_PLAYLIST_ID = EXTRA + ".PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA + ".STATUS";

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Make sure running operations stop ASAP
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isStarted() || loader.isRunning()))
		{
			// The loader is cancelled by writing its state directly, and a save in progress is
			// left alone so the file write can finish.
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action, so there is no job to run.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {

			// Load a playlist from the file
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is missing the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, a
			// product that fits in an int before it is widened to long.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);// 24 hours, just in case we didn't set the extra

			Playlist playlist = null;
			// A null or empty file name fails at once with ERROR_LOADING; for a null name the
			// error broadcast carries no filename extra, because broadcastError drops nulls.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				playlist = loadPlaylist(filename, maxAge);

				// Cancellation is checked after the load returns, whether or not a playlist was
				// read, so a cancelled job never replaces currentPlaylist or sends the loaded
				// broadcast.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			}

			if (playlist != null) {
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				// The shared playlist is replaced only on success; a stale, missing or failed load
				// leaves the previous one in place.
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				broadcastManager.sendBroadcast(broadcast);
			} else {
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				// The status here holds the reason set inside loadPlaylist, such as STALE,
				// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(broadcast);
			}

		} else if (ACTION_EXPAND.equals(action)) {

			// Load from resources and build the expanded playlist
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on the playlist already held in currentPlaylist, so a load must have
			// succeeded first; without one the job ends with ERROR_EXPANDING.
			final Playlist source = getCurrentPlaylist();
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = source.id;
			// The four extras must name string-array resources; 0 is only the default used when an
			// extra is missing.
			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A later save is requested only when the filename is not the empty string; a null
			// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else {
				if (source != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						// The expander is stored in the field so that onStartCommand or onDestroy
						// can cancel it while expand runs; it copies the source's id, title,
						// author, description, artwork and category.
						expander = new Playlist.PlaylistExpander(source.id, source.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesId);
							final String[] titles = resources.getStringArray(titlesId);
							final String[] descriptions = resources.getStringArray(descriptionsId);
							final String[] trackTypes = resources.getStringArray(trackTypesId);

							expander.author = source.author;
							expander.description = source.description;
							expander.artwork = source.artwork;
							expander.category = source.category;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}

			// A cancel that arrived during expand is checked before the result is used, so the
			// shared playlist is not replaced.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// Pass the source playlist to the AudioService
				AudioService.onPlaylistExpanded(source);

				// Tell any others I'm done via a broadcast
				if (playlist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist becomes the expanded playlist only after AudioService has
					// been handed the source playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(broadcast);
				}

				// The save runs inline on this worker thread after EXPANDED has been broadcast,
				// and it sets its own SAVING, SAVED or ERROR_SAVING status.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
				return;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; when there is none, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

		} else if (ACTION_CANCEL_LOADING.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents and handles them one at a time, so a cancel must be acted
		// on here, on the main thread, to reach a job already running in onHandleIntent.
		if (intent != null && ACTION_CANCEL_LOADING.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed to super, so it is also queued and later reaches the
		// empty branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Keeps the in-memory status and the persisted copy in step; writeStatus uses commit, which
	 * writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}

	/**
	 * Writes through a PlaylistLoader kept in the loader field. Every failure path (null playlist,
	 * null or empty name, IOException) falls through to ERROR_SAVING and an error broadcast, while
	 * success returns early after the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns the playlist or null; on null the reason is in status, except when the loader
	 * reports cancelled or failed after open, which leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		PlaylistStatus returnStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();

				loader.open(this, filename);

				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				}

				final long age = now - loader.timestamp;
				// With maxAge 86,400,000, a timestamp 25 hours old gives age 90,000,000, which is
				// over the limit, so the result is STALE; a timestamp in the future gives a
				// negative age and is also STALE.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				// The file is read only after the age check, and AudioService is told before the
				// caller stores the result in currentPlaylist.
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);

				// update the AudioService with the loaded playlist
				AudioService.onPlaylistLoaded(playlist);
				return playlist;

			} catch (FileNotFoundException fe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				returnStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				returnStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(returnStatus);
		}
		return playlist;
	}

	private static final String PREFS = "com.belbedex.ghassanalshorbaji.Podcast_1580206523_220afed61e.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Stores the enum constant's name, which readStatus turns back into the constant with valueOf.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until a status has been written; otherwise it maps the stored name back with
	 * valueOf, which holds for the names writeStatus produces.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			final String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusName);
		}
		return playlistStatus;
	}

	/**
	 * These checks read the persisted status, so they reflect the last status this service wrote,
	 * even when no job is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING ||
			   playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING ||
			   playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Error broadcasts always carry the current status name; the filename and playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcast);
	}

}
