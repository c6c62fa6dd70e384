/*
 * Loads, expands and saves playlists on an IntentService worker thread, reporting each outcome by
 * local broadcast and by a status persisted in private SharedPreferences. onHandleIntent
 * dispatches on the LOAD, EXPAND or SAVE action, and every path sets a status before it
 * broadcasts, so the EXTRA_STATUS on error and not-loaded broadcasts reflects the latest step. The
 * static sharedPlaylist links the steps: a successful load or expand stores its result there, and
 * EXPAND and SAVE take their input from it, so a load (or setSharedPlaylist) must come first.
 * CANCEL is acted on in onStartCommand on the main thread, setting flags the worker checks after
 * loading and expanding.
 */
package com.belbedex.ghassanalshorbaji;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580404089_77e67b773e_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.belbedex.ghassanalshorbaji.Audioplayer_1580404089_77e67b773e.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.belbedex.ghassanalshorbaji.Audioplayer_1580404089_77e67b773e.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.belbedex.ghassanalshorbaji.Audioplayer_1580404089_77e67b773e.PlaylistManager.action.SAVE";
    /**
     * CANCEL is handled in onStartCommand rather than onHandleIntent because IntentService runs
     * queued intents one at a time, so a cancel queued behind a running load would only be seen
     * after the load finished.
     */
    private static final String ACTION_CANCEL = "com.belbedex.ghassanalshorbaji.Audioplayer_1580404089_77e67b773e.PlaylistManager.action.CANCEL";

    /**
     * These extras are read from request intents and also reused as keys on the outgoing
     * broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.STATUS";

    /**
     * All four ids must be supplied on EXPAND intents; a missing extra reads as 0, which is not a
     * valid id for Resources.getStringArray.
     */
    public static final String EXTRA_FILES_RES_ID = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent only through LocalBroadcastManager, each with CATEGORY_DEFAULT added, so receivers must
     * be registered with the local manager.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.belbedex.ghassanalshorbaji.Audioplayer_1580404089_77e67b773e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belbedex.ghassanalshorbaji.Audioplayer_1580404089_77e67b773e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.belbedex.ghassanalshorbaji.Audioplayer_1580404089_77e67b773e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.belbedex.ghassanalshorbaji.Audioplayer_1580404089_77e67b773e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.belbedex.ghassanalshorbaji.Audioplayer_1580404089_77e67b773e.PlaylistManager.broadcast.ERROR";

    /**
     * The PREF_STATUS key in this file holds the enum name of the last status; readStatus and the
     * is* helpers read it from other components.
     */
    private static final String MANAGER_PREFS_NAME = "com.belbedex.ghassanalshorbaji.Audioplayer_1580404089_77e67b773e.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    /**
     * 86,400,000 ms is 24 hours; it applies only to LOAD intents without EXTRA_MAX_AGE_MILLISECS,
     * since createLoadIntent always puts 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static so the result outlives this service instance; it is the only channel by which a
     * loaded playlist reaches the EXPAND and SAVE paths.
     */
    private static Playlist sharedPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread. loader is replaced by both loadPlaylist
     * and savePlaylist.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by CANCEL and never cleared in this class.
     */
    private volatile boolean cancelled;

    public Audioplayer_1580404089_77e67b773e_PlaylistManager() {
        super("Audioplayer_1580404089_77e67b773e_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, since every broadcast helper sends through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {

            String action = intent.getAction();

            // The loader is cancelled by writing its state field directly and the expander through
            // cancel(); the worker sees these on its next isCancelled() check. The intent still
            // goes to super below, so it is queued and later reaches the empty CANCEL branch.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if(expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is left running; a load
        // or expand still in progress is marked cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if(expander != null && (expander.isStarted() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Creates an intent with parameters to load a playlist.
     *
     * @param context  the context to use to create the intent.
     * @param filename the name of the playlist file to load.
     * @return the intent with parameters to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist read the file however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580404089_77e67b773e_PlaylistManager.class);
        intent.putExtra(Audioplayer_1580404089_77e67b773e_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1580404089_77e67b773e_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which use
     * a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.belbedex.ghassanalshorbaji.Audioplayer_1580404089_77e67b773e.PlaylistManager.";
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Audioplayer_1580404089_77e67b773e_PlaylistManager.EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(Audioplayer_1580404089_77e67b773e_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audioplayer_1580404089_77e67b773e_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty filename is reported through BROADCAST_ERROR, not
                // BROADCAST_PLAYLIST_NOT_LOADED.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Checked after the load returns, so a cancel overrides even a successful read:
                // the playlist is dropped and never stored in sharedPlaylist.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result covers NOT_FOUND, STALE and ERROR_LOADING, and also a failed or
                // cancelled open, where the status is still LOADING; the failure broadcast carries
                // whichever status is current.
                if(playlist != null) {
                    broadcastLoadSuccess(playlist, filename);
                } else {
                    broadcastLoadFailure(filename);
                }

            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expands whatever the last load, expand or setSharedPlaylist stored.
                Playlist unexpandedPlaylist = Audioplayer_1580404089_77e67b773e_PlaylistManager.sharedPlaylist;

                if(unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;

                String filename;
                boolean saveAfterExpanding;

                // Captured now so the error broadcasts after expansion can still name the
                // playlist.
                playlistId = unexpandedPlaylist.id;

                filesResId = intent.getIntExtra(Audioplayer_1580404089_77e67b773e_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(Audioplayer_1580404089_77e67b773e_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(Audioplayer_1580404089_77e67b773e_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(Audioplayer_1580404089_77e67b773e_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(Audioplayer_1580404089_77e67b773e_PlaylistManager.EXTRA_FILENAME);
                // A null filename passes this check, but savePlaylist then rejects it and reports
                // ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audioplayer_1580404089_77e67b773e_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // unexpandedPlaylist is non-null here after the earlier check, so the else branch
                // is always taken when not cancelled.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else if(unexpandedPlaylist != null) {
                    Resources resources = getResources();

                    if(resources != null) {
                        String[] files;
                        String[] titles;
                        String[] descriptions;
                        String[] trackTypes;


                        // Stored in the field before expand runs so a CANCEL on the main thread
                        // can reach it mid-expansion.
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

                        if(expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            // Dates and version are copied so the expanded playlist keeps the
                            // metadata of the loaded one.
                            expander.dateCreated = unexpandedPlaylist.dateCreated;
                            expander.dateModified = unexpandedPlaylist.dateModified;
                            expander.dateAccessed = unexpandedPlaylist.dateAccessed;
                            expander.version = unexpandedPlaylist.version;

                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expansion yields CANCELLED_EXPANDING even if build returned a
                // playlist.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the unexpanded playlist; the expanded one replaces
                    // sharedPlaylist only in broadcastExpandSuccess on the next line.
                    AudioService.onPlaylistExpanded(unexpandedPlaylist);

                    broadcastExpandSuccess(expandedPlaylist);

                    // The save runs after the EXPANDED broadcast, so receivers see EXPANDED before
                    // SAVING and SAVED or ERROR_SAVING.
                    if(saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // sharedPlaylist may be null if nothing was loaded; savePlaylist then reports
                // ERROR_SAVING.
                Playlist playlist = Audioplayer_1580404089_77e67b773e_PlaylistManager.sharedPlaylist;
                String filename = intent.getStringExtra(Audioplayer_1580404089_77e67b773e_PlaylistManager.EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Returns null unless the file opens and its timestamp is within maxAgeMilliSecs. now is read
     * before open, so time spent opening does not count toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        // Kept in the field so onStartCommand and onDestroy can mark it cancelled during the open.
        loader = new Playlist.PlaylistLoader();

        if(loader != null) {

            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);

                if(!loader.isCancelled() && !loader.isFailed()) {
                    long lastModified = loader.timestamp;
                    long age = now - lastModified;

                    // Example: with maxAge 86,400,000 and a file written 3,600,000 ms ago, age is
                    // 3,600,000 and the file is read; a timestamp later than now gives a negative
                    // age and counts as STALE unless maxAge is 0 or less.
                    if((maxAgeMilliSecs <= 0) || (age >= 0 && age <= maxAgeMilliSecs)) {
                        playlist = loader.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before the LOADED broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch(FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must stay first for a
                // missing file to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN if no status was ever written; valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusName;
        SharedPreferences prefs = context.getSharedPreferences(Audioplayer_1580404089_77e67b773e_PlaylistManager.MANAGER_PREFS_NAME, Context.MODE_PRIVATE);

        if(prefs != null && prefs.contains(Audioplayer_1580404089_77e67b773e_PlaylistManager.PREF_STATUS)) {

            statusName = prefs.getString(Audioplayer_1580404089_77e67b773e_PlaylistManager.PREF_STATUS, status.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * The field feeds this instance's broadcasts and the preference serves other components;
     * commit() writes synchronously, so a readStatus after setStatus returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PREF_STATUS, newStatus);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(MANAGER_PREFS_NAME, Context.MODE_PRIVATE);

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name is always attached; filename and playlistId only when non-null, so receivers
     * must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpandSuccess(Playlist expandedPlaylist) {

        if(expandedPlaylist != null) {
            Intent successIntent = new Intent();

            successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            successIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // sharedPlaylist is replaced before the broadcast is sent, so a receiver calling
            // getSharedPlaylist gets the expanded playlist.
            sharedPlaylist = expandedPlaylist;
            successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            broadcastManager.sendBroadcast(successIntent);
        }
    }

    private void broadcastLoadSuccess(Playlist playlist, String filename) {

        if(playlist != null) {
            Intent successIntent = new Intent();

            successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            successIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Same ordering as for expansion: receivers of PLAYLIST_LOADED find the new playlist
            // already shared.
            sharedPlaylist = playlist;
            successIntent.putExtra(Audioplayer_1580404089_77e67b773e_PlaylistManager.EXTRA_FILENAME, filename);
            successIntent.putExtra(Audioplayer_1580404089_77e67b773e_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(successIntent);
        }
    }

    /**
     * Carries the status loadPlaylist left (NOT_FOUND, STALE, ERROR_LOADING or LOADING) so
     * receivers can tell why nothing loaded.
     */
    private void broadcastLoadFailure(String filename) {
        Intent failureIntent = new Intent();

        failureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
        failureIntent.putExtra(EXTRA_STATUS, status.name());
        failureIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(failureIntent);
    }

    /**
     * A null playlist or a null or empty filename skips the write and falls through to
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if(playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces any load loader; while status is SAVING, onDestroy leaves this one running.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;

            try {
                loader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);

                success = true;
            } catch(IOException e) {
                // The exception is only printed; success stays false, so ERROR_SAVING is set and
                // broadcast below.
                e.printStackTrace();

            }
        }

        if(!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();

        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(savedIntent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Audioplayer_1580404089_77e67b773e_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    /**
     * These read the persisted status, so they reflect the last state set even after the service
     * has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1580404089_77e67b773e_PlaylistManager.readStatus(context);
        // EXPANDING counts as busy for both isLoading and isSaving, even when no save follows the
        // expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1580404089_77e67b773e_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
