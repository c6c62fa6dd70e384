/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist from a file,
 * expanding the shared current playlist from four string-array resources, and saving it back to a
 * file. Each request updates a status that is kept in a field and also written to shared
 * preferences, so other components can query progress through the static helpers at the end.
 * Results go out as local broadcasts carrying the status, filename or playlist id. The loaded or
 * expanded playlist is stored in a static field before its broadcast is sent. A CANCEL intent is
 * acted on immediately in onStartCommand rather than in the queued handler.
 */
package com.belbedex.ghassanalshorbaji;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the loading, expansion, and caching of custom playlists.
 */
public class Podcast_1580206522_110085d19a_PlaylistManager extends IntentService {
	/**
	 * Used to build the action and broadcast names below; the EXTRA_ keys use a different, fixed
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.belbedex.ghassanalshorbaji.Podcast_1580206522_110085d19a.PlaylistManager.";
	};
	/**
	 * Preferences file that holds only the persisted status string under PREF_STATUS.
	 */
	private static String PREFS_FILENAME = "com.belbedex.ghassanalshorbaji.Podcast_1580206522_110085d19a.PlaylistManager";
	private static String PREF_STATUS = "STATUS";

	public static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static String EXTRA_FILENAME = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.FILENAME";
	public static String EXTRA_PLAYLIST_ID = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.PLAYLIST_ID";
	public static String EXTRA_MAX_AGE_MILLISECS = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	public static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static String EXTRA_FILES_RES_ID = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.FILES_RES_ID";
	public static String EXTRA_TITLES_RES_ID = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.TITLES_RES_ID";
	public static String EXTRA_DESCRIPTIONS_RES_ID = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static String EXTRA_TRACK_TYPES_RES_ID = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static String EXTRA_SAVE_AFTER_EXPANDING = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
	public static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	public static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static String EXTRA_STATUS = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.STATUS";

	public static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any single service instance and is shared with callers through
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
  public Podcast_1580206522_110085d19a_PlaylistManager() {
    super(Podcast_1580206522_110085d19a_PlaylistManager.class.getSimpleName());
  }
  
  /**
   * Builds a LOAD request for the given file with the age limit set to 0, so any stored copy is
   * accepted however old it is.
   */
  static Intent createLoadIntent(Context context, String filename) {
  	Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1580206522_110085d19a_PlaylistManager.class);
  	intent.putExtra(EXTRA_FILENAME, filename);
  	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 24 hours = 86400000
  	return intent;
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
    	final String action = intent.getAction();
      // IntentService queues intents one at a time, so a CANCEL handled only in onHandleIntent
      // would wait until the running load or expand had finished. Setting the flags here lets the
      // worker thread see them while it is still busy.
      if (ACTION_CANCEL.equals(action)) {
      	cancelled = true;
      	if (playlistLoader != null) {
      		playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
      	}
      	if (playlistExpander != null) {
      		playlistExpander.cancel();
      	}
      	stopSelf();
      }
    }
    
    // The intent is still passed to the queue, including a CANCEL, which onHandleIntent then
    // ignores.
    return super.onStartCommand(intent, flags, startId);
  }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still running is cancelled unless a save is in progress; the expander
		// is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			// We continue to save the playlist even if the service is destroyed.
			if (playlistLoader != null && (playlistLoader.isStarted() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic. So, if
   * this code should take a long time, it will not hold up other app
   * components.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
  	if (intent != null) {
    	final String action = intent.getAction();
    	// Either a LOADED or a NOT_LOADED broadcast is sent, unless the filename is empty or the
    	// load was cancelled, in which case an ERROR broadcast is sent.
    	if (ACTION_LOAD.equals(action)) {
    		setStatus(PlaylistStatus.LOADING);
	    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	// The default is one day. Callers using createLoadIntent always pass
	    	// 0, which disables the age check.
	    	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	    	if (filename != null && !"".equals(filename)) {
		    	final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The cancel flags are checked after loadPlaylist returns, so a cancelled load
					// is reported as an error even when a playlist was read.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
							return;
						} else {
				    	final Intent broadcastIntent = new Intent();
				      broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				      // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
				      // ERROR_LOADING, or still LOADING if the loader reported failure after open.
				      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				      broadcastManager.sendBroadcast(broadcastIntent);
				      return;
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
	    	} else {
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(filename, null);
	    	}
    	} else if (ACTION_EXPAND.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		// The current playlist serves as a template. Its id, title, description, artwork,
    		// creator and source are copied into the expander, and its tracks come from the
    		// resources named in the intent.
    		final Playlist dummyPlaylist = getCurrentPlaylist();
    		String playlistId = null;
    		Playlist playlist = null;
    		if (dummyPlaylist != null) {
	    		playlistId = dummyPlaylist.id;
	    		final int[] resIds = new int[4];
	    		// Each id defaults to 0 when the extra is absent. Resources.getStringArray throws
	    		// for an id that does not exist, so callers must supply all four.
	    		resIds[0] = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		resIds[1] = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		resIds[2] = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    		resIds[3] = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		boolean saveAfterExpanding = false;
	    		// Saving is considered only when the filename is not the empty string. A null
	    		// filename still reads the flag, and savePlaylist then reports ERROR_SAVING.
	    		if (!"".equals(filename)) {
	    			saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    		}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, dummyPlaylist.id);
						return;
					} else if (dummyPlaylist != null) {
						final Resources r = getResources();
						if (r != null) {
							playlistExpander = new Playlist.PlaylistExpander(dummyPlaylist.id, dummyPlaylist.title);
							if (playlistExpander != null) {
								final String[] files = r.getStringArray(resIds[0]);
								final String[] titles = r.getStringArray(resIds[1]);
								final String[] descriptions = r.getStringArray(resIds[2]);
								final String[] trackTypes = r.getStringArray(resIds[3]);
								playlistExpander.description = dummyPlaylist.description;
								playlistExpander.artwork = dummyPlaylist.artwork;
								playlistExpander.creator = dummyPlaylist.creator;
								playlistExpander.source = dummyPlaylist.source;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked first, so a build that ran after cancel() is
					// reported as CANCELLED_EXPANDING and not EXPANDED.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(dummyPlaylist);
						// broadcastPlaylistExpanded replaces the current playlist with the
						// expanded one before its broadcast goes out.
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
	    	} else {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	    	}
    	} else if (ACTION_SAVE.equals(action)) {
    		// Saves whatever is currently stored as the current playlist. If that is null, or the
    		// filename is null or empty, ERROR_SAVING is broadcast.
    		setStatus(PlaylistStatus.SAVING);
    		final Playlist playlist = getCurrentPlaylist();
    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
    	} else if (ACTION_CANCEL.equals(action)) {
    		// Cancellation is handled in onStartCommand.
    	}
    }
  }
 
  /**
   * Returns null when the loader is cancelled, fails, throws, or finds the file too old; in each
   * case the status records the reason.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
  	Playlist playlist = null;
  	
  	playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before open, so the time spent opening the file does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					return playlist;
				}
				final long ageMillisecs = now - playlistLoader.timestamp;
				// A limit of 0 or less disables the check. Example: with a limit of 86400000 and a
				// timestamp written two days ago, the age is 172800000, so the result is STALE. A
				// timestamp in the future gives a negative age, which is also treated as STALE.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
  	if (playlist != null && filename != null && !"".equals(filename)) {
  		setStatus(PlaylistStatus.SAVING);
  		// Stored in the field so that onDestroy can see it; while the status is SAVING, onDestroy
  		// leaves this loader running.
  		playlistLoader = new Playlist.PlaylistLoader(playlist);
  		if (playlistLoader != null) {
  			try {
					playlistLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
  		}
  	}
  	
		// Reached for null or empty input and for any IOException from write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
  }

  static void setCurrentPlaylist(final Playlist playlist) {
  	currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist() {
  	return currentPlaylist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS)) {
    	// valueOf needs the stored string to be the exact name of a PlaylistStatus constant,
    	// otherwise it throws IllegalArgumentException.
    	status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    
    return status;
  }
  
  /**
   * The field is used in broadcasts from this instance, and the preference is used by readStatus
   * from anywhere in the app.
   */
  private void setStatus(PlaylistStatus value) {
    status = value;
    persistStatus(PREF_STATUS, value);
  }

  private void persistStatus(String prefName, PlaylistStatus status) {
    final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    if (prefs != null) {
    	final SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString(prefName, status.name());
        // commit writes to disk synchronously, so a readStatus that follows on any thread sees the
        // new value.
        ed.commit();
      }
    }
  }
    
  private void broadcastPlaylistLoaded(final Playlist playlist, final String filename){
    if(playlist != null){
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The playlist is stored before the broadcast is sent, so receivers can read it with
      // getCurrentPlaylist; the intent carries only its id.
      setCurrentPlaylist(playlist);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }
  
  private void broadcastPlaylistExpanded(final Playlist playlist){
    if(playlist != null){
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      setCurrentPlaylist(playlist);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }
  
  private void broadcastPlaylistSaved(final String filename){
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastError(String filename, String playlistId){
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers learn the reason, such as NOT_FOUND or CANCELLED_EXPANDING, from this status name.
    // The filename and playlist id are added only when they are not null.
    intent.putExtra(EXTRA_STATUS, status.name());
    if(filename != null){
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if(playlistId != null){
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * These checks read the persisted status, not the field, so they work without a running service
   * instance and report the last value written.
   */
  static boolean isExpanding(ContextWrapper context) {
  	return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
  	final PlaylistStatus status = readStatus(context);
  	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
  	final PlaylistStatus status = readStatus(context);
  	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
}
