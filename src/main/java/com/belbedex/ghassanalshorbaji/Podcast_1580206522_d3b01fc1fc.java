/*
 * Shows the episodes of one podcast in a RecyclerView and turns list taps, context-menu entries,
 * buttons and options-menu items into intents for an audio playback service, an audio cache
 * service, a ringtone service and a playlist manager service. onStart binds the audio and cache
 * services and registers one local broadcast receiver per service, and onStop saves, cancels,
 * unbinds and unregisters in turn. The playlist is either built directly from resource arrays or,
 * when expandable, loaded or expanded by the playlist manager, which hands it back through its
 * static current-playlist slot and a broadcast. Whenever playlist, audio service and cache service
 * are all present, the activity aligns the service's playlist with its own. It then starts a
 * background task that reconciles each item's cache status with the files on disk and with the
 * player.
 */
package com.belbedex.ghassanalshorbaji;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast_1580206522_d3b01fc1fc extends AndromoActivity
   implements View.OnClickListener,
      ListCallbacks.ItemClickListener,
      ListCallbacks.ContextMenuListener,
      PlaylistAdapter.TrackAdapterSelectListener,
      PlaylistAdapter.TrackAdapterMenuListener
{
   /**
    * Request codes for the storage-permission flow. setAudioAsWithPermission and
    * onRequestPermissionsResult map each one back to a ringtone type, so the three values must
    * stay distinct. REQUEST_WRITE_SETTINGS_PERMISSIONS is the code given to startActivityForResult
    * for the system write-settings screen and is matched again in onActivityResult.
    */
   private static final int PERMISSION_REQUEST_RINGTONE                       = 1;
   private static final int PERMISSION_REQUEST_NOTIFICATION                   = 2;
   private static final int PERMISSION_REQUEST_ALARM                          = 3;
   private static final int REQUEST_WRITE_SETTINGS_PERMISSIONS                = 50;

   /**
    * Aliases of the RingtoneManager constants, so they can serve as case labels in
    * ringtoneTypeName and be passed unchanged to the ringtone service as its type extra.
    */
   private static final int RINGTONE_TYPE_RINGTONE     = RingtoneManager.TYPE_RINGTONE;
   private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
   private static final int RINGTONE_TYPE_ALARM        = RingtoneManager.TYPE_ALARM;

   /**
    * Written into each play intent built here and assigned to the audio service's playerType field
    * whenever the activity hands that service a playlist.
    */
   private static final int PLAYER_TYPE_MEDIA = 2;

   /**
    * Group IDs for context-menu entries. onContextMenu adds each entry with one of these as its
    * group and the track position as its item ID, and onContextItemSelected switches on the group
    * and reads the item ID back as the track index. Only distinctness matters; a group missing
    * from that switch falls through to the base class.
    */
   private static final int MENUGROUP_RINGTONE_AUDIOITEM      = 1;
   private static final int MENUGROUP_NOTIFICATION_AUDIOITEM  = 2;
   private static final int MENUGROUP_ALARM_AUDIOITEM         = 3;
   private static final int MENUGROUP_SHARE_AUDIOITEM         = 4;
   private static final int MENUGROUP_INFO_AUDIOITEM          = 6;
   private static final int MENUGROUP_DOWNLOADANDPLAY_AUDIOITEM   = 11;
   private static final int MENUGROUP_DOWNLOADCACHEONLY_AUDIOITEM = 12;
   private static final int MENUGROUP_CANCEL_DOWNLOAD_AUDIOITEM   = 13;
   private static final int MENUGROUP_STREAM_AUDIOITEM            = 14;
   private static final int MENUGROUP_PLAY_AUDIOITEM              = 15;
   private static final int MENUGROUP_PAUSE_AUDIOITEM             = 16;
   private static final int MENUGROUP_STOP_AUDIOITEM              = 17;
   private static final int MENUGROUP_REWIND_AUDIOITEM            = 18;
   private static final int MENUGROUP_DELETE_AUDIOITEM            = 19;

   /**
    * Playlist file name passed to the manager for loading, expanding and saving, and used by
    * buildPlayIntent for the load intent it attaches to play requests.
    */
   private static final String PLAYLIST_FILE = "Podcast_1580206522_d3b01fc1fc_playlist.json";

   /**
    * Used as the builder id both in expandPlaylist and in onCreate, so playlists built by either
    * path carry the same id.
    */
   private static final String PLAYLIST_PREFIX = "Podcast_1580206522_d3b01fc1fc/podcast_playlist_2";
   private static final String PLAYING_ITEM_TYPE = "com.belbedex.ghassanalshorbaji.Podcast_1580206522_d3b01fc1fc_Episode";
   /**
    * The cache service selects AUDIO_CACHE_FILE and merges PLAYER_CACHE_FILE on connect and on
    * each onStart while bound. A CACHE_LOADED broadcast naming either file triggers a resync of
    * the list.
    */
   private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
   private static final String PLAYER_CACHE_FILE = "Podcast_1580206522_d3b01fc1fc_cache.dat";

   /**
    * Extra key under which onItemClick and the go-to-current-track menu item pass the track index
    * to the episode activity.
    */
   private static final String TRACK_INDEX = "TRACK_INDEX";

   private static final String ACTIVITY_TYPE = "Podcast";

   /**
    * Used as a SharedPreferences file name; setRepeatMode stores the repeat mode's enum name there
    * under kRepeatMode.
    */
   private static final String SOUNDBOARD_ACTIVITY = "com.belbedex.ghassanalshorbaji.SoundBoardActivity";
   private static final String kRepeatMode = "REPEAT_MODE";

   /**
    * Keys in this activity's own preferences, written by saveListState; of these, only kListIndex
    * is read back here, by restoreScrollPosition.
    */
   private static final String kPlaylistIndex = "currentTrack";
   private static final String kListIndex = "listIndex";
   private static final String kPlayerState = "playerState";

   /**
    * Bundle keys for the refresh-spinner state and the expandability flag, saved in
    * onSaveInstanceState and read in onCreate.
    */
   private static final String kStartProgressWhenActionReady = "StartProgressWhenActionReady";
   private static final String kNeedRefreshAction = "NeedRefreshAction";
   private static final String kPlaylistIsExpandable = "PlaylistIsExpandable";

   private static final String kShowingTrackInfo = "ShowingTrackInfo";
   private static final String kLastBadHtml = "LastBad7Html";
   private static final String kGettingTrackInfo = "GettingTrackInfo";

   /**
    * Dialog IDs for the managed-dialog calls showDialog, removeDialog, onCreateDialog and
    * onPrepareDialog.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

   /**
    * Bundle keys for the track-info texts, written in onSaveInstanceState and read back in
    * onCreate.
    */
   private String kTrackInfoTitle = "TrackInfoTitle";
   private String kTrackInfoAlbum = "TrackInfoAlbum";
   private String kTrackInfoArtist = "TrackInfoArtist";
   private String kTrackInfoYear = "TrackInfoYear";
   private String kTrackInfoShoutcast = "TrackInfoShoutcast";
   private String kTrackInfoDescription = "TrackInfoDescription";

   private static final String kScrollY = "TrackInfoScrollY";

   private static final String kStatusText = "StatusText";

   /**
    * Actions sent to the playlist manager service; it answers each with one of the PLAYLIST_*
    * broadcasts below.
    */
   private static final String LOAD_ACTION = "com.belbedex.ghassanalshorbaji.Podcast_1580206522_d3b01fc1fc.PlaylistManager.action.LOAD";
   private static final String EXPAND_ACTION = "com.belbedex.ghassanalshorbaji.Podcast_1580206522_d3b01fc1fc.PlaylistManager.action.EXPAND";
   private static final String SAVE_ACTION = "com.belbedex.ghassanalshorbaji.Podcast_1580206522_d3b01fc1fc.PlaylistManager.action.SAVE";

   /**
    * Broadcasts from the playlist manager, handled by PlaylistManagerReceiver while it is
    * registered between onStart and onStop.
    */
   private static final String PLAYLIST_LOADED = "com.belbedex.ghassanalshorbaji.Podcast_1580206522_d3b01fc1fc.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String PLAYLIST_NOT_LOADED = "com.belbedex.ghassanalshorbaji.Podcast_1580206522_d3b01fc1fc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String PLAYLIST_SAVED = "com.belbedex.ghassanalshorbaji.Podcast_1580206522_d3b01fc1fc.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String PLAYLIST_EXPANDED = "com.belbedex.ghassanalshorbaji.Podcast_1580206522_d3b01fc1fc.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String PLAYLIST_ERROR = "com.belbedex.ghassanalshorbaji.Podcast_1580206522_d3b01fc1fc.PlaylistManager.broadcast.ERROR";

   private static final String PLAYLIST_EXTRA_FILENAME = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.FILENAME";
   private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.FILES_RES_ID";
   private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.TITLES_RES_ID";
   private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String PLAYLIST_EXTRA_STATUS = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.STATUS";

   /**
    * AUDIO_PLAY_ACTION is the action of the intent built by buildPlayIntent; AUDIO_START_ACTION is
    * the intent used to bind the audio service in onStart.
    */
   private static final String AUDIO_PLAY_ACTION = "com.belbedex.ghassanalshorbaji.audio.action.PLAY";
   private static final String AUDIO_START_ACTION = "com.belbedex.ghassanalshorbaji.audio.action.START";

   /**
    * Broadcasts from the audio service, handled by AudioServiceReceiver.
    */
   private static final String AUDIO_STATE_CHANGED = "com.belbedex.ghassanalshorbaji.broadcast.STATE_CHANGED";
   private static final String AUDIO_NOW_PLAYING_TEXT_CHANGED = "com.belbedex.ghassanalshorbaji.broadcast.NOW_PLAYING_TEXT_CHANGED";
   private static final String AUDIO_POSITION_CHANGED = "com.belbedex.ghassanalshorbaji.broadcast.POSITION_CHANGED";
   private static final String AUDIO_TRACK_CHANGED = "com.belbedex.ghassanalshorbaji.broadcast.TRACK_CHANGED";
   private static final String AUDIO_ERROR = "com.belbedex.ghassanalshorbaji.broadcast.ERROR";

   private static final String EXTRA_TRACK_INDEX = "com.belbedex.ghassanalshorbaji.extra.TRACK_INDEX";
   private static final String EXTRA_PLAYER_TYPE = "com.belbedex.ghassanalshorbaji.extra.PLAYER_TYPE";
   private static final String EXTRA_PLAYLIST_ID = "com.belbedex.ghassanalshorbaji.extra.PLAYLIST_ID";
   private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.belbedex.ghassanalshorbaji.extra.PLAYLIST_MANAGER_PREFIX";
   private static final String EXTRA_TITLE = "com.belbedex.ghassanalshorbaji.extra.TITLE";
   private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.belbedex.ghassanalshorbaji.extra.PLAYLIST_LOAD_INTENT";
   private static final String EXTRA_SEEK_TO = "com.belbedex.ghassanalshorbaji.extra.SEEK_TO";
   private static final String EXTRA_STATE = "com.belbedex.ghassanalshorbaji.extra.STATE";
   private static final String EXTRA_SEEK_POSITION = "com.belbedex.ghassanalshorbaji.extra.SEEK_POSITION";
   private static final String EXTRA_ERROR_MESSAGE = "com.belbedex.ghassanalshorbaji.extra.ERROR_MESSAGE";
   private static final String EXTRA_FROM_URI = "com.belbedex.ghassanalshorbaji.extra.FROM_URI";
   private static final String EXTRA_FILENAME = "com.belbedex.ghassanalshorbaji.extra.FILENAME";
   private static final String EXTRA_AUTOPLAY = "com.belbedex.ghassanalshorbaji.extra.AUTOPLAY";
   private static final String EXTRA_AUTOPLAY_INTENT = "com.belbedex.ghassanalshorbaji.extra.AUTOPLAY_INTENT";

   /**
    * Cache actions sent with startService when the cache service is not bound; when it is bound,
    * the same work goes through direct method calls.
    */
   private static final String CACHE_START_ACTION = "com.belbedex.ghassanalshorbaji.AudioCache.action.START";
   private static final String CACHE_DOWNLOAD_ACTION = "com.belbedex.ghassanalshorbaji.AudioCache.action.DOWNLOAD";
   private static final String CACHE_DELETE_ACTION = "com.belbedex.ghassanalshorbaji.AudioCache.action.DELETE";

   /**
    * Broadcasts from the cache service, handled by AudioCacheServiceReceiver.
    */
   private static final String CACHE_DOWNLOADED = "com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DOWNLOADED";
   private static final String CACHE_STATUS_CHANGE = "com.belbedex.ghassanalshorbaji.AudioCache.broadcast.STATUS_CHANGE";
   private static final String CACHE_ALREADY_IN_CACHE = "com.belbedex.ghassanalshorbaji.AudioCache.broadcast.ALREADY_IN_CACHE";
   private static final String CACHE_DELETED = "com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DELETED";
   private static final String CACHE_LOADED = "com.belbedex.ghassanalshorbaji.AudioCache.broadcast.LOADED";
   private static final String CACHE_CANCELLED = "com.belbedex.ghassanalshorbaji.AudioCache.broadcast.CANCELLED";
   private static final String CACHE_ERROR = "com.belbedex.ghassanalshorbaji.AudioCache.broadcast.ERROR";

   /**
    * RINGTONE_SET and RINGTONE_ERROR come back from the ringtone service; the three extras carry
    * the audio item, the playlist folder and the ringtone type to it.
    */
   private static final String RINGTONE_SET = "com.belbedex.ghassanalshorbaji.SetRingtoneService.RINGTONE_SET";
   private static final String RINGTONE_ERROR = "com.belbedex.ghassanalshorbaji.SetRingtoneService.ERROR";
   private static final String RINGTONE_EXTRA_AUDIO_ITEM = "com.belbedex.ghassanalshorbaji.SetRingtoneService.AUDIO_ITEM";
   private static final String RINGTONE_EXTRA_AUDIO_FOLDER = "com.belbedex.ghassanalshorbaji.SetRingtoneService.AUDIO_FOLDER";
   private static final String RINGTONE_EXTRA_RINGTONE_TYPE = "com.belbedex.ghassanalshorbaji.SetRingtoneService.RINGTONE_TYPE";

   /**
    * Default for trackInfoScrollY when the bundle holds no saved scroll offset.
    */
   private static final int SCROLLY_ABSENT = 0;

   /**
    * Created in onCreate. Most handlers call recyclerView.getAdapter() without a null check, so
    * they rely on onCreate having run.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Null until built in onCreate or delivered by the manager. It is replaced as a whole by
    * manager broadcasts, and by the service's own instance when the service already plays the same
    * playlist.
    */
   private Playlist playlist;
   private int toolbarColor;

   /**
    * Set when the activity is retained across a configuration change and cleared again in onPause.
    */
   private boolean configChanging;

   /**
    * Decided on a fresh start and kept in the bundle; onRestart reloads or re-expands only when it
    * is true, and onStop saves the playlist only when it is true.
    */
   private boolean playlistExpandable;

   /**
    * Inflated by onCreateDialog for the track-info dialog; onPrepareDialog fills it and
    * onSaveInstanceState reads its scroll offset.
    */
   private View trackInfoView;

   /**
    * Track-info state. trackInfoItem is the item whose info is being fetched and is saved in the
    * bundle, so a restore can see that a fetch was under way. The track strings are filled by
    * showTrackInfo or the bundle and displayed by onPrepareDialog.
    */
   boolean showingTrackInfo;
   int trackInfoScrollY = SCROLLY_ABSENT;
   AudioItem trackInfoItem;
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   InfoTask trackInfoTask;
   /**
    * Compared with a URL by isNewHtml and carried across restarts in the bundle; volatile, so a
    * write on one thread is seen by reads on another.
    */
   volatile String lastBadHtml;

   /**
    * Mirrors the last text put in the title view so it can be saved and reapplied after a restart.
    */
   private String statusText;

   /**
    * cacheSyncTask holds the most recently started sync task so that onStop can cancel it.
    */
   private CacheController cacheState;
   private CacheSyncTask cacheSyncTask;

   /**
    * refreshMenuItem exists only while the options menu holds a refresh entry. progressPending
    * records a spinner request made before the menu existed, so onCreateOptionsMenu can start it
    * later. refreshNeeded decides whether the refresh entry is kept at all.
    */
   private MenuItem refreshMenuItem;
   private boolean progressPending;
   private boolean refreshNeeded;

   /**
    * Track from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed once,
    * by whichever of onServiceConnected or refreshList first finds both a playlist and the audio
    * service; autoStartPending asks for track 0 in the same way.
    */
   private int autoPlayTrack = -1;
   private boolean autoStartPending;

   /**
    * Passed to ActivityUtils.getActivityName for the fallback share text.
    */
   int sourceId = -1;

   /**
    * Views looked up lazily and checked for null before use. titleView is reset to null after
    * playback starts and in onStop, so the next write looks it up again.
    */
   private TextView titleView;
   private SeekBar seekBar;
   private TextView currentTimeView;

   /**
    * Static, so all instances of this activity share one checker, used by isParentReachable.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   private int displayRotation = -1;

   /**
    * Static gate for the download entries of the context menu: when false, onContextMenu adds no
    * download-and-play or download entries.
    */
   private static boolean downloadEnabled;

   /**
    * Remember which ringtone type and which track a pending permission flow is for, because the
    * dialog, the settings screen and the permission callbacks arrive later and carry at most a
    * request code. Both go back to -1 when the flow ends or the user declines.
    */
   private int permissionRequestCode = -1;
   private int permissionTrackIndex = -1;

   /**
    * Read from the podcast preferences on every onStart.
    */
   private PlayMode playerMode = PlayMode.STREAM;

   /**
    * A single toast reused by setRepeatMode, so quick repeated taps replace its text instead of
    * queueing new toasts.
    */
   private Toast toast = null;

   private int sentinelA = -536870913;
   private int sentinelB = -536870913;

   /**
    * Each flag gates its ringtone-type group in onContextItemSelected; while a flag is false,
    * selecting that entry does nothing.
    */
   private boolean ringtonePermissionPending = false;
   private boolean notificationPermissionPending = false;
   private boolean alarmPermissionPending = false;

   /**
    * shareInContextMenu both adds the share entry in onContextMenu and enables its handler.
    * showShareAction decides whether the options menu's share item is shown as an action or
    * removed.
    */
   private boolean shareInContextMenu = false;

   private boolean showShareAction = false;

   /**
    * The visibility that the blink runnable applies next to the current-time view.
    */
   private boolean timeBlinkOn = false;

   /**
    * audioBound is true from onServiceConnected until unbinding or disconnect. audioBindRequested
    * marks a bindService call in flight, so onStart does not bind twice and onStop unbinds even if
    * the connection never arrived.
    */
   private boolean audioBound = false;
   private boolean audioBindRequested = false;
   private AudioService audioService;
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      // Runs on the main thread once the audio service binds, and decides whose playlist the
      // service plays.
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder)
      {
         // The binder carries a reference to the service; get() returns null if that object is
         // gone, a case the playlist check below tolerates.
         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         audioBound = true;
         // Without a playlist nothing is synced here; the manager receiver hands the playlist over
         // through syncServicePlaylist when it arrives.
         if(playlist != null && audioService != null)
         {
            boolean serviceHasPlaylist = false;
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service playlist that is null or empty counts as none, so the activity's own
            // playlist is handed over in the else branch.
            if(servicePlaylist != null && servicePlaylist.size() != 0)
            {
               serviceHasPlaylist = true;
            }
            if(serviceHasPlaylist)
            {
               // When the service already plays the same playlist, the activity adopts the
               // service's instance, so the list shows the service's current index and state, and
               // it points the adapter at that instance. When the service plays another playlist,
               // neither side changes and that playback continues.
               if(playlist.isSamePlaylist(servicePlaylist))
               {
                  playlist = servicePlaylist;
                  audioService.playerType = PLAYER_TYPE_MEDIA;
                  audioService.setActive(true);
                  PlaylistAdapter adapter =
                     (PlaylistAdapter) recyclerView.getAdapter();
                  if(adapter != null)
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else
            {
               // The service had nothing to play, so it takes this playlist and becomes active.
               audioService.setPlaylist(playlist);
               audioService.playerType = PLAYER_TYPE_MEDIA;
               audioService.setActive(true);
            }
            // Started after the playlist question is settled, so the sync compares items against
            // the service's current track.
            startCacheSync();
            // An explicit track wins over the start-at-first request. Both are cleared, so a later
            // reconnect does not restart playback.
            if(autoPlayTrack >= 0)
            {
               startPlaybackAt(autoPlayTrack);
               autoPlayTrack = -1;
               autoStartPending = false;
            }
            else if(autoStartPending)
            {
               startPlaybackAt(0);
               autoStartPending = false;
            }
         }
         // Outside the playlist check, so the options menu is rebuilt on every connect and
         // onPrepareOptionsMenu can now show the go-to-current-track item.
         supportInvalidateOptionsMenu();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Only the flag is cleared; audioService keeps its reference until onDestroy.
         audioBound = false;
      }
   };

   private boolean cacheBound = false;
   private boolean cacheBindRequested = false;
   private AudioCacheService cacheService;
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      // Runs once the cache service binds: it selects the cache files, reactivates the audio
      // service for this playlist, gives the adapter its cache controller and starts a sync.
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder)
      {
         cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         cacheBound = true;
         // The same select-then-merge pair that onStart issues when the service is already bound.
         cacheService.selectCache(AUDIO_CACHE_FILE);
         cacheService.mergeCache(PLAYER_CACHE_FILE);
         // Reactivates the audio service only when that service is playing this playlist.
         if(audioService != null && playlist != null)
         {
            if(playlist.isSamePlaylist(audioService.getPlaylist()))
            {
               audioService.setActive(true);
            }
         }
         // The adapter may not exist yet; refreshList passes cacheService when it creates the
         // adapter later.
         PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
         if(adapter != null)
         {
            adapter.setCacheController(cacheService);
         }
         // The sync does nothing without a cache service, so one is started now that the service
         // is bound.
         startCacheSync();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // The adapter drops the controller; the cacheService field itself is cleared only in
         // onStop.
         cacheBound = false;
         cacheState = null;
         PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
         if(adapter != null)
         {
            adapter.setCacheController(null);
         }
      }
   };

   /**
    * Each run flips the current-time view between visible and invisible; when runs happen is up to
    * BlinkScheduler.
    */
   private BlinkScheduler blinkScheduler = new BlinkScheduler(
      new Runnable()
      {
         @Override
         public void run()
         {
            if(currentTimeView != null)
            {
               if(timeBlinkOn)
               {
                  currentTimeView.setVisibility(View.VISIBLE);
               }
               else
               {
                  currentTimeView.setVisibility(View.INVISIBLE);
               }
               timeBlinkOn = !timeBlinkOn;
            }
         }
      }
   );

   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private AudioServiceReceiver audioReceiver;
   private AudioCacheServiceReceiver cacheReceiver;
   private LocalBroadcastManager localBroadcast;
   private final Handler handler = new Handler();
   /**
    * Polls the service position once per second. It reposts itself only while the service reports
    * playing, so the loop ends by itself after a pause or stop and has to be posted again to
    * resume.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if(audioService != null)
         {
            if(seekBar != null)
            {
               int position = audioService.getPosition();
               // A position of -1 means the service has none, so the time text shows 0:00.
               if(position != -1)
               {
                  seekBar.setProgress(position);
                  updateCurrentTime(TimeFormatter.formatMillis(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  updateCurrentTime("0:00");
               }
               if(audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Receives the manager's replies; LOADED and EXPANDED adopt the playlist the manager left in
    * its static slot and pass it to the service and the list.
    */
   public class PlaylistManagerReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context ctxt, Intent intent)
      {
         String action = intent.getAction();
         if(PLAYLIST_LOADED.equals(action))
         {
            // Computed against the old playlist before it is replaced: false when the service is
            // missing or plays a different playlist, true when it plays this one or none at all.
            boolean isPlayingThis = true;
            if(audioService == null ||
               (audioService.getPlaylist() != null &&
                  !audioService.getPlaylist().isSamePlaylist(playlist)))
            {
               isPlayingThis = false;
            }
            // The adopted playlist gets repeat OFF and the activity's play order, whatever the
            // manager stored.
            Playlist.RepeatMode prevMode =
               Playlist.RepeatMode.OFF;
            Playlist.PlayOrder prevOrder =
               getPlayOrder();
            // The manager returns its playlist through a static slot, not in the intent; null
            // leaves the current list as it is.
            Playlist playlistToKeep = Podcast_1580206522_d3b01fc1fc_PlaylistManager.getCurrentPlaylist();
            if(playlistToKeep != null)
            {
               playlist = playlistToKeep;
               playlist.repeatMode = prevMode;
               playlist.playOrder = prevOrder;
               syncServicePlaylist(playlist);
               refreshList();
               // A loaded playlist is saved back with the new settings. On EXPANDED no save is
               // sent here, because expandPlaylist already asked the manager to save after
               // expanding.
               savePlaylist();
               if(isPlayingThis)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = PLAYER_TYPE_MEDIA;
               }
               supportInvalidateOptionsMenu();
            }
         }
         else if(PLAYLIST_NOT_LOADED.equals(action))
         {
            // The manager delivered no playlist, so one is rebuilt by expanding the resource
            // arrays.
            expandPlaylist();
         }
         else if(PLAYLIST_EXPANDED.equals(action))
         {
            boolean isPlayingThis = true;
            if(audioService == null ||
               (audioService.getPlaylist() != null &&
                  !audioService.getPlaylist().isSamePlaylist(playlist)))
            {
               isPlayingThis = false;
            }
            Playlist.RepeatMode prevMode =
               Playlist.RepeatMode.OFF;
            Playlist.PlayOrder prevOrder =
               getPlayOrder();
            Playlist playlistToKeep = Podcast_1580206522_d3b01fc1fc_PlaylistManager.getCurrentPlaylist();
            if(playlistToKeep != null)
            {
               playlist = playlistToKeep;
               playlist.repeatMode = prevMode;
               playlist.playOrder = prevOrder;
               syncServicePlaylist(playlist);
               refreshList();
               if(isPlayingThis)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = PLAYER_TYPE_MEDIA;
               }
               supportInvalidateOptionsMenu();
            }
            // The spinner stops whether or not a playlist was delivered.
            stopRefreshSpinner();
         }
         else if(PLAYLIST_SAVED.equals(action))
         {
            // Do nothing
         }
         else if(PLAYLIST_ERROR.equals(action))
         {
            String statusStr = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
            if(statusStr != null)
            {
               // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
               // constant. Only ERROR_EXPANDING acts, by stopping the spinner.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
               switch(playlistStatus)
               {
                  case ERROR_EXPANDING:
                     stopRefreshSpinner();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioServiceReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context ctxt, Intent intent)
      {
         String action = intent.getAction();
         // Broadcasts are dropped unless the service plays this activity's playlist, so another
         // playlist's events do not touch this list.
         if(isPlayingCurrentPlaylist() == false)
         {
            return;
         }
         if(AUDIO_STATE_CHANGED.equals(action))
         {
            intent.getStringExtra(EXTRA_STATE);
            intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            // A state change redraws all rows so their playback indicators follow the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if(AUDIO_POSITION_CHANGED.equals(action))
         {
            if(seekBar != null)
            {
               // A missing position extra reads as 0.
               int position =
                  intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
               seekBar.setProgress(position);
               updateCurrentTime(TimeFormatter.formatMillis(position));
            }
         }
         else if(AUDIO_NOW_PLAYING_TEXT_CHANGED.equals(action))
         {
            // Do nothing
         }
         else if(AUDIO_TRACK_CHANGED.equals(action))
         {
            // Do nothing
         }
         else if(AUDIO_ERROR.equals(action))
         {
            String errorMessage =
               intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            if(errorMessage != null)
            {
               // Shown in the title view and stored in statusText, so the message survives a
               // restart.
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Registered for the ringtone service's outcome; neither branch changes anything on screen.
    */
   public class SetRingtoneReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context ctxt, Intent intent)
      {
         String action = intent.getAction();
         if(RINGTONE_SET.equals(action))
         {
            // Do nothing
         }
         else if(RINGTONE_ERROR.equals(action))
         {
            // Do nothing
         }
      }
   }

   public class AudioCacheServiceReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context ctxt, Intent intent)
      {
         String action = intent.getAction();
         if(CACHE_STATUS_CHANGE.equals(action))
         {
            // A status change for any item redraws every row.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if(CACHE_DOWNLOADED.equals(action) ||
            CACHE_ALREADY_IN_CACHE.equals(action))
         {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if(fromUri != null && fromUri.length() > 0)
            {
               if(playlist != null)
               {
                  playlist.indexOfUrl(fromUri);
               }
            }
         }
         else if(CACHE_DELETED.equals(action))
         {
            // The cache service is shared, so the toast is shown only when the deleted URL belongs
            // to this playlist.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if(fromUri != null && fromUri.length() > 0)
            {
               if(playlist != null)
               {
                  int trackIndex = playlist.indexOfUrl(fromUri);
                  if(trackIndex != -1)
                  {
                     Toast.makeText(Podcast_1580206522_d3b01fc1fc.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                  }
               }
            }
         }
         else if(CACHE_LOADED.equals(action))
         {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if(filename != null)
            {
               // Only the two cache files this activity uses trigger a resync and a redraw.
               if(filename.equals(AUDIO_CACHE_FILE) ||
                  filename.equals(PLAYER_CACHE_FILE))
               {
                  startCacheSync();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if(adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         }
         else if(CACHE_CANCELLED.equals(action))
         {
         }
         else if(CACHE_ERROR.equals(action))
         {
            // A missing or empty message produces no toast.
            String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            if(errorMessage != null && errorMessage.length() > 0)
            {
               Toast.makeText(Podcast_1580206522_d3b01fc1fc.this, errorMessage, Toast.LENGTH_LONG).show();
            }
         }
      }
   }

   // Brings the cache state of the playlist's items in line with the files and the player
   final class CacheSyncTask
      extends AsyncTask
   {
      /**
       * Runs on a worker thread and returns a Boolean that is true when any cache status changed;
       * onPostExecute redraws only then. With the raw AsyncTask type the result travels as Object.
       */
      @Override
      protected Object doInBackground(Object... args)
      {
         boolean saveCache = false;
         // Read once: onStop and onDestroy clear these fields on the main thread while this runs.
         final AudioCacheService cacheService = Podcast_1580206522_d3b01fc1fc.this.cacheService;
         final AudioService audioService = Podcast_1580206522_d3b01fc1fc.this.audioService;
         if(playlist != null && cacheService != null)
         {
            // Both storage checks are taken once per run and apply to every item.
            boolean externalWritable = StorageUtils.isExternalStorageAvailable();
            boolean autoDownload = StorageUtils.isAutoDownloadEnabled();

            // With the audio service present, the loop also reconciles play states; the else
            // branch only reconciles downloaded files.
            if(audioService != null)
            {
               boolean isPlayingThis =
                  playlist.isSamePlaylist(audioService.getPlaylist());
               AudioItem current;
               // When the service plays another playlist, current is AudioItem.empty().
               // isCurrentAudioItem is only used together with isPlayingThis, so no item is
               // treated as current in that case.
               if(isPlayingThis == true)
               {
                  current = audioService.getCurrentItem();
               }
               else
               {
                  current = AudioItem.empty();
               }
               int trackCount = playlist.size();
               for(int i=0; i<trackCount; i++)
               {
                  // Checked per item, so a cancel from onStop ends the run after at most one more
                  // item.
                  if(isCancelled() == true)
                  {
                     break;
                  }
                  AudioItem audioItem = playlist.getItem(i);
                  if(audioItem != null)
                  {
                     String fromUri = audioItem.url;
                     boolean isCurrentAudioItem =
                        audioItem.isSameItem(current);
                     // Only entries the cache already knows are reconciled; getItem is expected to
                     // return an entry once isInCache is true.
                     if(cacheService.isInCache(fromUri) == true)
                     {
                        CacheItem listItem = cacheService.getItem(fromUri);
                        if(listItem.downloaded) {
                           // Marked as downloaded, but the file may be gone
                           if(!(externalWritable == true &&
                              cacheFileExists(listItem.fileName)))
                           {
                              // Demotes the entry, for example when storage is unmounted or the
                              // file was removed, and flags a redraw.
                              cacheService.setCompleted(fromUri, false);
                              saveCache = true;
                           }
                        } else {
                           // Its restore state was DOWNLOADED
                           if(listItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                              // Example: an entry restored with status DOWNLOADED but downloaded
                              // false becomes completed if its file exists at the cache path, or
                              // NONE if storage is not writable or the file is missing.
                              if(externalWritable == true &&
                                 cacheFileExists(listItem.fileName))
                              {
                                 cacheService.setCompleted(fromUri, true);
                              }
                              else
                              {
                                 cacheService.setStatus(fromUri,
                                    CacheItem.CacheStatus.NONE);
                              }
                              saveCache = true;
                           }
                        }
                        CacheItem.CacheStatus listStatus =
                           listItem.status;
                        // With auto-download on, a QUEUED entry is downloaded if it is remote and
                        // not a live stream; other QUEUED entries stay queued.
                        if(autoDownload == true &&
                           listStatus == CacheItem.CacheStatus.QUEUED)
                        {
                           if(audioItem.isRemote() && !audioItem.type.isLiveStream())
                           {
                              cacheService.download(audioItem.url, false);
                           }
                        }
                        else if((listStatus == CacheItem.CacheStatus.PLAYING ||
                           listStatus == CacheItem.CacheStatus.STREAMING) &&
                           (!isPlayingThis || !isCurrentAudioItem))
                        {
                           // An entry still marked PLAYING or STREAMING while it is not the
                           // service's current track of this playlist is set to STOPPED. Example:
                           // track 3 was streaming and the service has moved on to track 4, so
                           // track 3 becomes STOPPED.
                           cacheService.setStatus(fromUri,
                              CacheItem.CacheStatus.STOPPED);
                           saveCache = true;
                        }
                     }
                     // Update the current audio item
                     if(isPlayingThis && isCurrentAudioItem)
                     {
                        // This block runs even for entries the cache did not know. A current track
                        // that is neither playing nor paused keeps whatever status it had.
                        if(audioService.isPlaying())
                        {
                           if(audioService.isStreaming())
                           {
                              cacheService.setStatus(fromUri,
                                 CacheItem.CacheStatus.STREAMING);
                           }
                           else
                           {
                              cacheService.setStatus(fromUri,
                                 CacheItem.CacheStatus.PLAYING);
                           }
                           saveCache = true;
                        }
                        else if(audioService.isPaused() == true)
                        {
                           cacheService.setStatus(fromUri,
                              CacheItem.CacheStatus.PAUSED);
                           saveCache = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without the audio service only the downloaded-file checks run; play states are
               // left alone.
               int trackCount = playlist.size();
               for(int i=0; i<trackCount; i++)
               {
                  if(isCancelled() == true)
                  {
                     break;
                  }
                  AudioItem audioItem = playlist.getItem(i);
                  if(audioItem != null)
                  {
                     String fromUri = audioItem.url;
                     if(cacheService.isInCache(fromUri) == true)
                     {
                        CacheItem listItem = cacheService.getItem(fromUri);
                        if(listItem.downloaded) {
                           // Marked as downloaded, but the file may be gone
                           if(!(externalWritable == true &&
                              cacheFileExists(listItem.fileName)))
                           {
                              cacheService.setCompleted(fromUri, false);
                              saveCache = true;
                           }
                        } else {
                           // Its restore state was DOWNLOADED
                           if(listItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                              if(externalWritable == true &&
                                 cacheFileExists(listItem.fileName))
                              {
                                 cacheService.setCompleted(fromUri, true);
                              }
                              else
                              {
                                 cacheService.setStatus(fromUri,
                                    CacheItem.CacheStatus.NONE);
                              }
                              saveCache = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         return(saveCache);
      }

      @Override
      protected void onPostExecute(Object result)
      {
         Boolean saveCache = (Boolean) result;
         // Skips the redraw after a cancel, when nothing changed, or when the list view is gone.
         if(isCancelled() == false && saveCache && recyclerView != null)
         {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected void onCancelled()
      {
      }
   }

   /**
    * Settings.System.canWrite exists from API 23 on; earlier releases grant system-settings writes
    * at install time, so true is returned there.
    */
   private boolean canWriteSettings()
   {
      boolean settingsAllowed = false;
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         settingsAllowed = Settings.System.canWrite(this);
      } else {
         settingsAllowed = true;
      }
      return(settingsAllowed);
   }

   /**
    * Wraps buildPlayIntent in a service PendingIntent. Callers pass a fresh code from
    * RequestCodes.next(): intents that differ only in extras are matched by request code, and with
    * flags 0 a match returns the older PendingIntent with its old extras.
    */
   static PendingIntent buildPlayPendingIntent(Context context,
      Playlist playlist, int trackIndex, String toolbarTitle, int requestCode)
   {
      PendingIntent actionPendingIntent = null;
      actionPendingIntent =
         PendingIntent.getService(context,
            requestCode,
            buildPlayIntent(context, playlist, trackIndex, toolbarTitle), 0);
      return(actionPendingIntent);
   }

   /**
    * Builds the play request for the audio service: track index, player type, playlist id, the
    * manager's action prefix, an optional title, and a PendingIntent that starts the manager's
    * load of PLAYLIST_FILE. A null or empty title is left out.
    */
   private static Intent buildPlayIntent(Context context,
      Playlist playlist, int trackIndex, String toolbarTitle)
   {
      Intent actionIntent = null;
      actionIntent =
         new Intent(AUDIO_PLAY_ACTION,
            null, context, AudioService.class);
      actionIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
      actionIntent.putExtra(EXTRA_PLAYER_TYPE,
            PLAYER_TYPE_MEDIA);
      if(playlist != null)
      {
         actionIntent.putExtra(EXTRA_PLAYLIST_ID,
            playlist.id);
      }
      actionIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
         Podcast_1580206522_d3b01fc1fc_PlaylistManager.getActionPrefix());
      if(toolbarTitle != null && toolbarTitle.isEmpty() == false)
      {
         actionIntent.putExtra(EXTRA_TITLE, toolbarTitle);
      }
      // The load PendingIntent gets its own request code, for the same matching reason as in
      // buildPlayPendingIntent.
      Intent loadPlaylistIntent =
         Podcast_1580206522_d3b01fc1fc_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
      PendingIntent loadPlaylistPendingIntent =
         PendingIntent.getService(context, RequestCodes.next(),
            loadPlaylistIntent, 0);
      actionIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
         loadPlaylistPendingIntent);
      return(actionIntent);
   }

   /**
    * Maps a ringtone type to its display string for toasts; any other value throws
    * IllegalArgumentException.
    */
   private String ringtoneTypeName(int ringtoneType)
   {
      String name = "";
      int resId = 0;
      switch(ringtoneType)
      {
         case RINGTONE_TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

         case RINGTONE_TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

         case RINGTONE_TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      name = getString(resId);
      return(name);
   }

   /**
    * Lower-cases ACTIVITY_TYPE and appends _event, giving podcast_event.
    */
   private static String getEventName()
   {
      String eventName =
         ACTIVITY_TYPE.toLowerCase() + "_event";
      return(eventName);
   }

   /**
    * Builds the share sentence for an item: the title, then album, artist and formatted date in
    * parentheses for those that are non-empty, then the URL, all placed into the listening_to
    * string. Example: title Ep 1, album Vol 2, artist Host and no date give Ep 1 (Vol 2, Host)
    * followed by a space and the URL.
    */
   private String describeTrack(AudioItem item)
   {
      String info = "";

      if(item != null)
      {
         String title = item.title;
         if(title != null && title.length() > 0)
         {
            String album = item.album;
            String artist = item.artist;
            String year = item.date;
            boolean hasAlbum = false;
            boolean hasArtist = false;
            boolean hasYear = false;

            if(album != null && album.length() > 0)
            {
               hasAlbum = true;
            }
            if(artist != null && artist.length() > 0)
            {
               hasArtist = true;
            }
            if(year != null && year.length() > 0)
            {
               hasYear = true;
            }
            // Parentheses appear only if at least one of album, artist or date is present;
            // otherwise the plain title is used.
            if(hasAlbum || hasArtist || hasYear)
            {
               String metadata = title + " (";
               if(hasAlbum)
               {
                  metadata = metadata + album;
                  if(hasArtist)
                  {
                     metadata = metadata + ", " + artist;
                  }
                  if(hasYear)
                  {
                     // DateParser turns the item's date string into a Date, and formatDateTime
                     // renders it as an abbreviated date in the device locale.
                     Date date =
                        DateParser.parse(year);
                     metadata = metadata + ", " + DateUtils.formatDateTime(
                        this, date.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               }
               else
               {
                  if(hasArtist)
                  {
                     metadata = metadata + artist;
                     if(hasYear)
                     {
                        Date date =
                           DateParser.parse(year);
                        metadata = metadata + ", " + DateUtils.formatDateTime(
                           this, date.getTime(),
                           DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                     }
                  }
                  else
                  {
                     if(hasYear)
                     {
                        Date date =
                           DateParser.parse(year);
                        metadata = metadata + DateUtils.formatDateTime(this,
                           date.getTime(),
                           DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                     }
                  }
               }
               title = metadata + ")";
            }
            if(title.length() > 0)
            {
               info = title + " " + item.url;
            }
            else
            {
               info = title + item.url;
            }
         }
         else
         {
            // Without a title only the URL is used. With neither a title nor a URL, or with a null
            // item, info stays empty.
            String source = item.url;
            if(source != null && source.length() > 0)
            {
               info = item.url;
            }
         }
      }
      // info is inserted into the listening_to resource string to form the result.
      String sentence = getString(R.string.listening_to, info);
      return(sentence);
   }

   /**
    * Second step of setting a ringtone type, which needs WRITE_EXTERNAL_STORAGE. The request code
    * and track are stored first, because the rationale dialog and onRequestPermissionsResult
    * arrive later. When the permission is already held, setAudioAs runs at once and the stored
    * values are cleared.
    */
   private void setAudioAsWithPermission(int requestCode, int trackIndex)
   {
      String permission = null;
      permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
      int permissionGranted =
         PackageManager.PERMISSION_GRANTED;
      permissionRequestCode = requestCode;
      permissionTrackIndex = trackIndex;
      if(ContextCompat.checkSelfPermission(this,
         permission) != permissionGranted)
      {
         // The rationale dialog is shown only when the system says one is warranted; otherwise the
         // system prompt is requested directly.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this,
               permission))
         {
            String description = null;
            description = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener listener =
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch(which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                           // Reads the stored field rather than the parameter, since this runs
                           // after the method has returned.
                           ActivityCompat.requestPermissions(
                              Podcast_1580206522_d3b01fc1fc.this,
                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                              permissionRequestCode);
                           break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           // User doesn't want to set the ringtone
                           permissionRequestCode = -1;
                           permissionTrackIndex = -1;
                           break;
                     }
                  }
               };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // User doesn't want to set the ringtone
                  permissionRequestCode = -1;
                  permissionTrackIndex = -1;
               }
            };
            showPermissionDialog(description, listener, cancelListener);
         }
         else
         {
            ActivityCompat.requestPermissions(this,
               new String[] { permission }, requestCode);
         }
      }
      else
      {
         // Maps the request code back to its ringtone type; an unknown code does nothing.
         switch(requestCode)
         {
            case PERMISSION_REQUEST_RINGTONE:
               setAudioAs(trackIndex, RINGTONE_TYPE_RINGTONE);
               break;

            case PERMISSION_REQUEST_NOTIFICATION:
               setAudioAs(trackIndex, RINGTONE_TYPE_NOTIFICATION);
               break;

            case PERMISSION_REQUEST_ALARM:
               setAudioAs(trackIndex, RINGTONE_TYPE_ALARM);
               break;

            default:
               break;
         }
         permissionRequestCode = -1;
         permissionTrackIndex = -1;
      }
   }

   /**
    * On return from the write-settings screen, a granted permission with a pending flow continues
    * into the storage-permission step, and a refusal drops the flow. The base class sees every
    * result.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch(requestCode) {
         case REQUEST_WRITE_SETTINGS_PERMISSIONS:
            if (canWriteSettings()) {
               if(permissionRequestCode != -1 && permissionTrackIndex != -1) {
                  setAudioAsWithPermission(permissionRequestCode, permissionTrackIndex);
               }
            } else {
               // User doesn't want to set a ringtone type
               permissionRequestCode = -1;
               permissionTrackIndex = -1;
            }
            break;

         default:
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Asks the manager to load PLAYLIST_FILE, passing maxAgeMsecs as the maximum-age extra; the
    * reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    */
   private void loadPlaylist(long maxAgeMsecs)
   {
      Intent loadPlaylistIntent =
         new Intent(LOAD_ACTION,
            null, this, Podcast_1580206522_d3b01fc1fc_PlaylistManager.class);
      loadPlaylistIntent.putExtra(
         PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILE);
      loadPlaylistIntent.putExtra(
         PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAgeMsecs);
      startService(loadPlaylistIntent);
   }

   /**
    * Called from the info tasks' listeners, so the UI work is posted to the main-thread handler.
    * It clears the pending fetch, removes the progress dialog, fills the track-info fields and
    * shows the info dialog.
    */
   void showTrackInfo(final AudioItem item, final ListenerStats stats)
   {
      // Cleared first, so a later onSaveInstanceState no longer records a fetch in progress.
      trackInfoTask = null;
      trackInfoItem = null;
      if(handler != null)
      {
         handler.post(
            new Runnable()
            {
               @Override
               public void run()
               {
                  removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                  String metadata = "";
                  // ListenerStats.none() is compared by reference; stats that are null or that
                  // value show only the item title, with no stream section.
                  if(stats != null && stats != ListenerStats.none())
                  {
                     String newLine = System.getProperty("line.separator");
                     String statusString = null;
                     // A non-empty stream title goes under the item title after a blank line.
                     if(stats.getStreamTitle().length() > 0)
                     {
                        trackTitle =
                           item.title + newLine + newLine + stats.getStreamTitle();
                     }
                     else
                     {
                        trackTitle = item.title;
                     }

                     // Each stats line ends with the platform line separator, except the bitrate
                     // line, which ends the text.
                     if(stats.online != 0)
                     {
                        statusString = getString(R.string.metadata_status_online);
                     }
                     else
                     {
                        statusString = getString(R.string.metadata_status_offline);
                     }
                     metadata = statusString + newLine;
                     metadata = metadata + getString(R.string.metadata_current_listeners,
                        stats.currentListeners, stats.uniqueListeners) + newLine;
                     metadata = metadata + getString(R.string.metadata_peak_listeners,
                        stats.peakListeners) + newLine;
                     metadata = metadata + getString(R.string.metadata_max_listeners,
                        stats.maxListeners) + newLine;
                     metadata = metadata + getString(R.string.metadata_bitrate,
                        stats.bitrate);
                  }
                  else
                  {
                     trackTitle = item.title;
                  }
                  trackShoutcast = metadata;

                  // Only title, stream stats and description are filled here; the artist, album
                  // and year sections are empty, so onPrepareDialog hides them.
                  trackArtist = "";
                  trackAlbum = "";
                  trackYear = "";
                  trackDescription = item.description;

                  // A freshly shown dialog opens scrolled to the top.
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                  isNewHtml(item.url);
               }
            }
         );
      }
   }

   /**
    * Applies the mode to the service and the playlist, stores its enum name in preferences and,
    * for a non-empty message, shows that message in the shared toast. commit writes synchronously.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
   {
      if(audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if(playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }
      SharedPreferences settings =
         getSharedPreferences(SOUNDBOARD_ACTIVITY, Context.MODE_PRIVATE);
      if(settings != null)
      {
         SharedPreferences.Editor settingsEditor = settings.edit();
         if(settingsEditor != null)
         {
            settingsEditor.putString(kRepeatMode, repeatMode.name());
            settingsEditor.commit();
         }
      }
      if(toastMessage != null && toastMessage.length() > 0)
      {
         if(toastMessage != null && toastMessage.length() > 0)
         {
            // Created once with empty text; later calls only change the text and show it again.
            if(toast == null)
            {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
               toast.setText(toastMessage);
               toast.show();
            }
         }
      }
   }

   /**
    * OK and Cancel share one listener that switches on the button pressed; dismissing with back or
    * an outside touch goes to cancelListener instead.
    */
   private void showPermissionDialog(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   private boolean cacheFileExists(String fileName)
   {
      // The field is read once, as the cache update task calls this off the main thread.
      final AudioCacheService cacheService = this.cacheService;
      // False for a null or empty name or when the cache service is not bound; otherwise the cache
      // service turns the name into a path and the file's existence decides.
      return(cacheService != null &&
         fileName != null &&
         fileName.length() > 0 &&
         new File(cacheService.getCachePath(fileName)).exists());
   }

   /**
    * Only the first result is checked, because each flow requests one permission. The stored
    * request code and track are cleared afterwards in every case, including codes handed to the
    * base class.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults)
   {
      switch(requestCode)
      {
         case PERMISSION_REQUEST_RINGTONE:
            if(grantResults.length > 0 &&
               grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAudioAs(permissionTrackIndex, RINGTONE_TYPE_RINGTONE);
            }
            break;

         case PERMISSION_REQUEST_NOTIFICATION:
            if(grantResults.length > 0 &&
               grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAudioAs(permissionTrackIndex, RINGTONE_TYPE_NOTIFICATION);
            }
            break;

         case PERMISSION_REQUEST_ALARM:
            if(grantResults.length > 0 &&
               grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAudioAs(permissionTrackIndex, RINGTONE_TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
   }

   /**
    * True only for a non-null URL that differs from lastBadHtml; a null URL yields false.
    */
   private boolean isNewHtml(String url)
   {
      boolean isNew = false;
      if(url != null && url.equals(lastBadHtml) == false)
      {
         isNew = true;
      }
      return(isNew);
   }

   /**
    * First step when the app may not write system settings: it stores the request, explains it in
    * a dialog and, on OK, opens the system screen. The result returns to onActivityResult under
    * REQUEST_WRITE_SETTINGS_PERMISSIONS.
    */
   private void requestWriteSettingsThenSet(
      int permissionRequestCode, int trackIndex)
   {
      this.permissionRequestCode = permissionRequestCode;
      this.permissionTrackIndex = trackIndex;
      String description = null;
      description = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener listener =
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               switch(which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = null;
                     intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The package URI names this application, so the settings screen opens on the
                     // toggle for this app.
                     intent.setData(Uri.parse("package:com.belbedex.ghassanalshorbaji"));
                     startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSIONS);
                     break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     // User doesn't want to set the ringtone
                     Podcast_1580206522_d3b01fc1fc.this.permissionRequestCode = -1;
                     Podcast_1580206522_d3b01fc1fc.this.permissionTrackIndex = -1;
                     break;
               }
            }
         };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            // User doesn't want to change settings
            Podcast_1580206522_d3b01fc1fc.this.permissionRequestCode = -1;
            Podcast_1580206522_d3b01fc1fc.this.permissionTrackIndex = -1;
         }
      };
      showPermissionDialog(description, listener, cancelListener);
   }

   // Hands the playlist to the audio service, keeping the service's current track
   private void syncServicePlaylist(Playlist activePlaylist)
   {
      // Needs both a service and a playlist; otherwise nothing happens.
      if(audioService != null && activePlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if(servicePlaylist != null)
         {
            Playlist.ensureLoaded();
            // When the service's playlist equals the activity's playlist field, no index is
            // copied; the state copy and the hand-over below still run.
            if(!servicePlaylist.isEqualTo(playlist))
            {
               // The service plays a different playlist, so it is left untouched and keeps
               // playing.
               if(!servicePlaylist.isSamePlaylist(activePlaylist))
               {
                  return;
               }
               int currentIndex =
                  servicePlaylist.getCurrentIndex();
               // The service's index is trusted only while it still points at the service's
               // current item; otherwise that item is searched in the active playlist, first as an
               // item and then by URL. Example: after an expand, index 5 holds another episode, so
               // the current item is found by its URL, say at 7.
               if(currentIndex == -1 ||
                  !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                     audioService.getCurrentItem()))
               {
                  AudioItem current = audioService.getCurrentItem();
                  if(current != null)
                  {
                     currentIndex =
                        activePlaylist.indexOf(current);
                     if(currentIndex == -1)
                     {
                        currentIndex =
                           activePlaylist.indexOfUrl(current.url);
                     }
                  }
                  else
                  {
                     currentIndex = -1;
                  }
               }
               // An index of -1 or out of range leaves the active playlist's own index in place.
               if(activePlaylist.isValidIndex(currentIndex))
               {
                  activePlaylist.setCurrentIndex(currentIndex);
               }
            }
            // Copied so context menus built from playlist.playbackState match the player.
            activePlaylist.playbackState =
               audioService.getState();
         }
         // Reached also when the service had no playlist, which then takes this one directly.
         audioService.setPlaylist(activePlaylist);
         audioService.playerType = PLAYER_TYPE_MEDIA;
      }
   }

   /**
    * Stores the text in statusText before writing it, so it is saved even when no title view
    * exists.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;
      if(titleView == null)
      {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if(titleView != null)
      {
         titleView.setText(title);
      }
   }

   private void updateCurrentTime(String timeStr)
   {
      if(currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if(currentTimeView != null)
      {
         currentTimeView.setText(timeStr);
      }
   }

   /**
    * Makes trackIndex current, hands the playlist to the service and starts playback there,
    * resuming at the cache's saved progress when there is one. Nothing is sent without an adapter
    * item or an audio service.
    */
   private void startPlaybackAt(int trackIndex)
   {
     if(playlist != null)
     {
        playlist.setCurrentIndex(trackIndex);
     }
     // The item is taken from the adapter, so the index must be valid for the list being shown.
     PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
     AudioItem trackItem = null;
     if(trackAdapter != null)
     {
        trackItem = trackAdapter.getItem(trackIndex);
     }
     if(trackItem != null && audioService != null)
     {
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE_MEDIA;
        audioService.setActive(true);
        Intent playMediaIntent =
           new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
        playMediaIntent.putExtra(
           EXTRA_TRACK_INDEX, trackIndex);
        // getProgress returns the saved position for the URL; a negative value means none, so no
        // seek extra is added.
        if(cacheService != null)
        {
           int seekPosition = cacheService.getProgress(trackItem.url);
           if(seekPosition >= 0)
           {
              playMediaIntent.putExtra(
                 EXTRA_SEEK_TO, seekPosition);
           }
        }
        startService(playMediaIntent);

        // Forces the next setTrackTitle to look the view up again.
        titleView = null;

        // Binds again with the play intent while audioBound is false, so the connection callback
        // runs when the service is ready.
        if(audioBound == false)
        {
           audioBindRequested = true;
           bindService(playMediaIntent, audioConnection, BIND_AUTO_CREATE);
        }
     }
   }

   /**
    * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony; a missing
    * manager is treated as telephony present.
    */
   private boolean hasTelephony()
   {
      boolean result = false;
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if(tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
         result = true;
      }
      return(result);
   }

   private static boolean isExternalStorageMounted()
   {
      return(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
   }

   /**
    * Checks in order: mounted external storage, a playlist, a valid item, not a live stream and,
    * for ringtones, telephony. Each failure shows a toast naming the problem; on success the item,
    * folder and type go to SetRingtoneService, whose result arrives as a RINGTONE broadcast.
    */
   private void setAudioAs(int trackIndex, int ringtoneType)
   {
      AudioItem audioItem = null;
      if(isExternalStorageMounted())
      {
         if(playlist != null)
         {
            if(playlist.isValidIndex(trackIndex))
            {
               audioItem = playlist.getItem(trackIndex);
            }
            if(audioItem != null)
            {
               if(audioItem.type.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               } else if(!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               Intent setRingtoneIntent =
                  new Intent(this, SetRingtoneService.class);
               setRingtoneIntent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, audioItem);
               setRingtoneIntent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
               setRingtoneIntent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, ringtoneType);
               startService(setRingtoneIntent);
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist,
               Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Publishes a builder-made playlist with id, expand mode, order, repeat mode and item class
    * through the manager's static slot, then asks the manager to fill it from the four resource
    * arrays and save it to PLAYLIST_FILE. The spinner starts here and stops on PLAYLIST_EXPANDED
    * or an ERROR_EXPANDING status.
    */
   private void expandPlaylist()
   {
      Intent expandIntent =
         new Intent(EXPAND_ACTION, null, getApplicationContext(), Podcast_1580206522_d3b01fc1fc_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = PLAYLIST_PREFIX;
      builder.expandMode = Playlist.ExpandMode.MANUAL;
      builder.playOrder = getPlayOrder();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.itemClassName = PLAYING_ITEM_TYPE;
      Podcast_1580206522_d3b01fc1fc_PlaylistManager.setCurrentPlaylist(builder.build());

      expandIntent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Podcast_1580206522_d3b01fc1fc_track_files);
      expandIntent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Podcast_1580206522_d3b01fc1fc_track_titles);
      expandIntent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast_1580206522_d3b01fc1fc_track_descriptions);
      expandIntent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast_1580206522_d3b01fc1fc_track_types);
      expandIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILE);
      expandIntent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
      startService(expandIntent);
      startRefreshSpinner();
   }

   /**
    * Creates the adapter on first use, or points the existing one at the current playlist and
    * cache, then restores the scroll position and serves a pending autoplay request.
    */
   private void refreshList()
   {
      if(recyclerView == null)
      {
         return;
      }
      if(recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1580206522_d3b01fc1fc));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if(adapter != null)
         {
            adapter.setPlaylist(playlist);
            if(cacheService != null)
            {
               adapter.setCacheController(cacheService);
            }
         }
      }
      restoreScrollPosition();
      if(playlist != null && audioService != null)
      {
         if(autoPlayTrack >= 0)
         {
            boolean isPlayingThis = false;
            isPlayingThis =
               playlist.isSamePlaylist(audioService.getPlaylist());
            // Starts only when the service is stopped, or paused on another playlist, so a paused
            // or playing track of this playlist is not replaced. Example: the service is paused on
            // this playlist, so nothing starts and the request is still cleared.
            if(audioService.isStopped() ||
               (audioService.isPaused() && !isPlayingThis))
            {
               startPlaybackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else if(autoStartPending)
         {
            boolean isPlayingThis = false;
            isPlayingThis =
               playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() ||
               (audioService.isPaused() && !isPlayingThis))
            {
               startPlaybackAt(0);
            }
         }
         // Cleared whenever both playlist and service are present, whether or not playback
         // started.
         autoStartPending = false;
      }
   }

   private Playlist.PlayOrder getPlayOrder()
   {
      Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
      if(playOrder == null)
      {
         if(playlist != null)
         {
            playOrder = playlist.playOrder;
         }
         else if(audioService != null)
         {
            playOrder = audioService.getPlayOrder();
         }
         else
         {
            playOrder = Playlist.PlayOrder.SEQUENTIAL;
         }
      }
      return(playOrder);
   }

   /**
    * Reads the saved first-visible row from this activity's preferences, 0 if none, and scrolls
    * there.
    */
   private void restoreScrollPosition()
   {
      SharedPreferences settings =
         getPreferences(Context.MODE_PRIVATE);
      if(settings != null)
      {
         int listIndex =
            settings.getInt(kListIndex, 0);
         if(layoutManager != null)
         {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   /**
    * Stores the first fully visible row and, when a playlist exists, its playback state name and
    * current index.
    */
   private void saveListState()
   {
      if(layoutManager != null)
      {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         // NO_POSITION, as with an empty list, is stored as 0.
         if(listIndex == RecyclerView.NO_POSITION)
         {
            listIndex = 0;
         }
         SharedPreferences settings =
            getPreferences(Context.MODE_PRIVATE);
         if(settings != null)
         {
            SharedPreferences.Editor prefEditor =
               settings.edit();
            if(prefEditor != null)
            {
               prefEditor.putInt(kListIndex, listIndex);
               if(playlist != null)
               {
                  prefEditor.putString(kPlayerState, playlist.playbackState.name());
                  prefEditor.putInt(kPlaylistIndex, playlist.getCurrentIndex());
               }
               prefEditor.commit();
            }
         }
      }
   }

   /**
    * True only when the service is present and plays the same playlist as this activity.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return(audioService != null && playlist != null &&
         playlist.isSamePlaylist(audioService.getPlaylist()));
   }

   /**
    * Each call creates and starts a new task and replaces the stored reference; onStop cancels the
    * task held here.
    */
   private void startCacheSync()
   {
      cacheSyncTask = new CacheSyncTask();
      if(cacheSyncTask != null)
      {
         cacheSyncTask.execute();
      }
   }

   /**
    * Expanding the refresh item's action view shows the progress. Without the menu item the
    * request is parked in progressPending and replayed by onCreateOptionsMenu.
    */
   private void startRefreshSpinner()
   {
      if(refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressPending = false;
      }
      else
      {
         progressPending = true;
      }
   }

   /**
    * Also drops a parked request, so a rebuilt menu shows no spinner.
    */
   private void stopRefreshSpinner()
   {
      if(refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressPending = false;
   }

   /**
    * The manager reads the playlist to save from its static slot, so it is published before the
    * service is started; the reply is PLAYLIST_SAVED.
    */
   private void savePlaylist()
   {
      Intent saveIntent =
         new Intent(SAVE_ACTION,
            null, this, Podcast_1580206522_d3b01fc1fc_PlaylistManager.class);
      saveIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILE);
      Podcast_1580206522_d3b01fc1fc_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * The item ID carries the track index and the group carries the action, as set up in
    * onContextMenu. An ID of -1 or an unknown group goes to the base class; each handled group
    * returns true even if it did nothing.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int trackIndex = item.getItemId();
      if (trackIndex != -1)
      {
         int menuGroup = item.getGroupId();
         AudioItem audioItem = null;
         boolean isPlayingThis = false;
         switch(menuGroup)
         {
            case MENUGROUP_RINGTONE_AUDIOITEM:
               // When system settings may be written, the storage-permission step follows
               // directly; otherwise the write-settings dialog comes first.
               if(ringtonePermissionPending)
               {
                  if(canWriteSettings()) {
                     setAudioAsWithPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                  } else {
                     requestWriteSettingsThenSet(PERMISSION_REQUEST_RINGTONE, trackIndex);
                  }
               }
               break;

            case MENUGROUP_NOTIFICATION_AUDIOITEM:
               if(notificationPermissionPending)
               {
                  if(canWriteSettings()) {
                     setAudioAsWithPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                  } else {
                     requestWriteSettingsThenSet(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                  }
               }
               break;

            case MENUGROUP_ALARM_AUDIOITEM:
               if(alarmPermissionPending)
               {
                  if(canWriteSettings()) {
                     setAudioAsWithPermission(PERMISSION_REQUEST_ALARM, trackIndex);
                  } else {
                     requestWriteSettingsThenSet(PERMISSION_REQUEST_ALARM, trackIndex);
                  }
               }
               break;

            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case MENUGROUP_INFO_AUDIOITEM:
               if(playlist != null)
               {
                  audioItem = playlist.getItem(trackIndex);
                  if(audioItem != null)
                  {
                     trackInfoItem = audioItem;
                     showDialog(DIALOG_TRACK_INFO_PROGRESS);
                  }
               }
               break;

            // Stream and Play share one path, startPlaybackAt, which resumes at the cache's saved
            // progress if there is one.
            case MENUGROUP_STREAM_AUDIOITEM:
            case MENUGROUP_PLAY_AUDIOITEM:
               startPlaybackAt(trackIndex);
               getEventName();
               getActivityTitleForAnalytics();
               break;

            // Downloads a remote, non-live item and plays it afterwards: the PendingIntent given
            // to the cache carries the play request for this track.
            case MENUGROUP_DOWNLOADANDPLAY_AUDIOITEM:
               if(playlist != null)
               {
                  audioItem = playlist.getItem(trackIndex);
                  if(audioItem != null && audioItem.isRemote() &&
                        !audioItem.type.isLiveStream())
                  {
                     Intent actionIntent = null;
                     // A fresh request code keeps this PendingIntent apart from those built for
                     // other tracks.
                     int requestCode = RequestCodes.next();
                     PendingIntent actionPendingIntent =
                        buildPlayPendingIntent(this, playlist,
                           trackIndex, audioItem.title, requestCode);
                     if(actionPendingIntent != null)
                     {
                        // When bound, a direct call; when not bound, the same request as a
                        // CACHE_DOWNLOAD_ACTION intent carrying the autoplay extras.
                        if(cacheService != null)
                        {
                           cacheService.download(audioItem.url, false, true, actionPendingIntent);
                        }
                        else
                        {
                           actionIntent =
                              new Intent(CACHE_DOWNLOAD_ACTION,
                                 null, getApplicationContext(), AudioCacheService.class);
                           actionIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
                           actionIntent.putExtra(EXTRA_AUTOPLAY, true);
                           actionIntent.putExtra(EXTRA_AUTOPLAY_INTENT, actionPendingIntent);
                           startService(actionIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;

            // Same as download-and-play but without an autoplay intent.
            case MENUGROUP_DOWNLOADCACHEONLY_AUDIOITEM:
               if(playlist != null)
               {
                  audioItem = playlist.getItem(trackIndex);
                  if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                  {
                     Intent actionIntent = null;
                     if(cacheService != null)
                     {
                        cacheService.download(audioItem.url, false);
                     }
                     else
                     {
                        actionIntent =
                           new Intent(CACHE_DOWNLOAD_ACTION,
                              null, getApplicationContext(), AudioCacheService.class);
                        actionIntent.putExtra(
                           EXTRA_FROM_URI, audioItem.url);
                        actionIntent.putExtra(
                           EXTRA_AUTOPLAY, false);
                        startService(actionIntent);
                     }
                  }
               }
               break;

            // Needs a bound cache service; otherwise nothing happens.
            case MENUGROUP_CANCEL_DOWNLOAD_AUDIOITEM:
               if(playlist != null && cacheService != null)
               {
                  audioItem = playlist.getItem(trackIndex);
                  if(audioItem != null)
                  {
                     cacheService.cancelDownload(audioItem.url);
                  }
               }
               break;

            // Deletes the cached file through the bound service or, when unbound, a
            // CACHE_DELETE_ACTION intent; a CACHE_DELETED broadcast then shows the toast.
            case MENUGROUP_DELETE_AUDIOITEM:
               if(playlist != null)
               {
                  audioItem = playlist.getItem(trackIndex);
                  if(audioItem != null)
                  {
                     Intent actionIntent = null;
                     if(cacheService != null)
                     {
                        cacheService.deleteCache(audioItem.url);
                     }
                     else
                     {
                        actionIntent =
                           new Intent(CACHE_DELETE_ACTION,
                              null, getApplicationContext(), AudioCacheService.class);
                        actionIntent.putExtra(
                              EXTRA_FROM_URI, audioItem.url);
                        startService(actionIntent);
                     }
                  }
               }
               break;

            // Pause and stop act only when the chosen track is the current one of the playlist the
            // service plays.
            case MENUGROUP_PAUSE_AUDIOITEM:
               if(audioService != null && playlist != null)
               {
                  isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                     playlist.isCurrent(trackIndex);
               }
               if(audioService != null && isPlayingThis)
               {
                  audioService.playerType = PLAYER_TYPE_MEDIA;
                  audioService.setActive(true);
                  Intent actionIntent =
                     new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                  startService(actionIntent);
               }
               break;

            case MENUGROUP_STOP_AUDIOITEM:
               if(audioService != null && playlist != null)
               {
                  isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                     playlist.isCurrent(trackIndex);
               }
               if(audioService != null && isPlayingThis)
               {
                  audioService.playerType = PLAYER_TYPE_MEDIA;
                  audioService.setActive(true);
                  Intent actionIntent =
                     new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                  startService(actionIntent);
               }
               break;

            // Seeks the service to 0 when the track is current, and resets the cache's saved
            // progress whenever a cache service is bound; the list is redrawn if either happened.
            case MENUGROUP_REWIND_AUDIOITEM:
               boolean updateScreen = false;
               if(audioService != null && playlist != null)
               {
                  isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                     playlist.isCurrent(trackIndex);
                  if(isPlayingThis)
                  {
                     audioService.playerType = PLAYER_TYPE_MEDIA;
                     audioService.setActive(true);
                     audioService.seekTo(0);
                     updateScreen = true;
                  }
                  if(cacheService != null)
                  {
                     String fromUri = playlist.getUrl(trackIndex);
                     cacheService.setProgress(fromUri, 0);
                     updateScreen = true;
                  }
                  if(updateScreen)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if(adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;

            // The share text comes from describeTrack, with the activity name as fallback when it
            // is empty.
            case MENUGROUP_SHARE_AUDIOITEM:
               if(shareInContextMenu)
               {
                  Intent shareIntent = null;
                  if(playlist != null)
                  {
                     audioItem = playlist.getItem(trackIndex);
                     if(audioItem != null)
                     {
                        String sentence = describeTrack(audioItem);
                        if (sentence.length() == 0)
                        {
                           sentence = getString(R.string.listening_to, ActivityUtils.getActivityName(this, sourceId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, sentence);
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                  }
                  if (shareIntent != null)
                  {
                     startActivity(shareIntent);
                  }
               }
               break;

            default:
               // If we didn't handle it, let our parent have a chance to
               return(super.onContextItemSelected(item));
         }
      }
      else
      {
         // If we didn't handle it, let our parent have a chance to
         return(super.onContextItemSelected(item));
      }
      return(true);
   }

   /**
    * Opens the episode activity for the tapped row through AdLoader.showInterstitial, which
    * receives an ActivityLauncher for the intent; the playlist travels through the manager's
    * static slot rather than the intent.
    */
   @Override
   public final void onItemClick(int pos)
   {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if(pos < 0) {
         return;
      }

      Intent playItemIntent =
         new Intent(this, Podcast_1580206522_d3b01fc1fc_Episode.class);
      // CLEAR_TOP reuses an episode activity already in the task instead of stacking another.
      playItemIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      playItemIntent.putExtra(TRACK_INDEX, pos);
      Podcast_1580206522_d3b01fc1fc_PlaylistManager.setCurrentPlaylist(playlist);
      AdLoader.showInterstitial(this, new ActivityLauncher(this, playItemIntent));
   }

   /**
    * Builds the entries for one row from the item, its cache status and the player state. Uncached
    * remote items get download, cancel, stream and playback entries; other items get play,
    * playback and delete entries as their state allows; share comes last if enabled. An invalid
    * position adds nothing.
    */
   @Override
   public final void onContextMenu(ContextMenu menu, int pos)
   {
      if(playlist != null && playlist.isValidIndex(pos))
      {
         AudioItem item = playlist.getItem(pos);
         if(item != null)
         {
            menu.setHeaderTitle(item.title);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // Without a bound cache service no download or playback entries are added.
         if(cacheService != null) {
            boolean canCache = false;
            boolean isItemPlaying = false;
            // A cache candidate is remote, not a local file and not yet cached.
            if(item != null &&
               item.isRemote() &&
               !item.isLocalFile() &&
               !cacheService.isCached(item.url))
            {
               canCache = true;
            }

            if(audioService != null &&
               playlist.isSamePlaylist(audioService.getPlaylist()) &&
               playlist.isCurrent(pos)) {
               isItemPlaying = true;
            }

            // Cacheing item options
            if(canCache)
            {
               if(downloadEnabled) {
                  String fromUri = item.url;
                  CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
                  boolean canBeQueued = false;
                  if(cacheService != null)
                  {
                     status = cacheService.getStatus(fromUri);
                     // Queueing is offered unless the item is already queued, downloading,
                     // downloaded or playing; download-and-play is also left out while the item
                     // streams.
                     if(status != CacheItem.CacheStatus.QUEUED &&
                        status != CacheItem.CacheStatus.DOWNLOADING &&
                        status != CacheItem.CacheStatus.DOWNLOADED &&
                        status != CacheItem.CacheStatus.PLAYING) {
                        canBeQueued = true;
                     }
                  }
                  if(canBeQueued)
                  {
                     if(cacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
                        menu.add(
                           MENUGROUP_DOWNLOADANDPLAY_AUDIOITEM, pos,
                           0, R.string.audio_context_menu_download_and_play);
                     }
                     menu.add(
                        MENUGROUP_DOWNLOADCACHEONLY_AUDIOITEM, pos,
                           0, R.string.audio_context_menu_download);
                  }
               }

               // Cancel appears only while a download runs.
               boolean isDownloading = false;
               if(cacheService != null)
               {
                  String fromUri = item.url;
                  CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
                  if(status == CacheItem.CacheStatus.DOWNLOADING)
                  {
                     isDownloading = true;
                  }
               }
               if(isDownloading)
               {
                  menu.add(
                     MENUGROUP_CANCEL_DOWNLOAD_AUDIOITEM, pos,
                        0, R.string.audio_context_menu_cancel_download);
               }
               String fromUri = item.url;
               CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
               boolean isStreamable = false;
               if(cacheService != null)
               {
                  status = cacheService.getStatus(fromUri);
                  // Streaming is offered unless the item is streaming, downloading, downloaded or
                  // playing.
                  if(status != CacheItem.CacheStatus.STREAMING &&
                     status != CacheItem.CacheStatus.DOWNLOADING &&
                     status != CacheItem.CacheStatus.DOWNLOADED &&
                     status != CacheItem.CacheStatus.PLAYING) {
                     isStreamable = true;
                  }
               }
               if(isStreamable)
               {
                  menu.add(
                     MENUGROUP_STREAM_AUDIOITEM, pos, 0, R.string.audio_context_menu_stream);
               }

               // Set playback options
               if(isItemPlaying && audioService.isPlaying())
               {
                  // This branch reads the service's live state; the branch for other items reads
                  // playlist.playbackState, which syncServicePlaylist copies from the service.
                  menu.add(
                     MENUGROUP_PAUSE_AUDIOITEM, pos,
                        0, R.string.audio_context_menu_pause);
               }
               // Stop covers playing and paused, and rewind needs a position past 0. For a track
               // that is not current, rewind is offered when the cache holds saved progress for
               // it.
               if(isItemPlaying && (audioService.isPlaying() || audioService.isPaused()))
               {
                  menu.add(
                     MENUGROUP_STOP_AUDIOITEM, pos,
                        0, R.string.audio_context_menu_stop);

                  if(audioService != null && audioService.getPosition() > 0)
                  {
                     menu.add(
                        MENUGROUP_REWIND_AUDIOITEM, pos,
                           0, R.string.audio_context_menu_rewind);
                  }
               }
               else if(cacheService.getProgress(item.url) > 0)
               {
                  menu.add(
                     MENUGROUP_REWIND_AUDIOITEM, pos,
                        0, R.string.audio_context_menu_rewind);
               }
            }
            else
            {
               // Play is offered unless this very track is current and its playlist's state is
               // Playing.
               AudioService.PlaybackState playerState = playlist.playbackState;
               if(isItemPlaying &&
                  playerState == AudioService.PlaybackState.Playing)
               {
                  // Do nothing
               }
               else
               {
                  menu.add(
                     MENUGROUP_PLAY_AUDIOITEM, pos, 0, R.string.audio_context_menu_play);
               }
               if(isItemPlaying)
               {
                  if(playerState == AudioService.PlaybackState.Playing ||
                     playerState == AudioService.PlaybackState.Preparing)
                  {
                     menu.add(
                        MENUGROUP_PAUSE_AUDIOITEM,
                           pos, 0, R.string.audio_context_menu_pause);
                  }
                  if(playerState != AudioService.PlaybackState.Stopped)
                  {
                     menu.add(
                        MENUGROUP_STOP_AUDIOITEM,
                           pos, 0, R.string.audio_context_menu_stop);
                  }
                  if(audioService != null && audioService.getPosition() > 0)
                  {
                     menu.add(
                        MENUGROUP_REWIND_AUDIOITEM,
                           pos, 0, R.string.audio_context_menu_rewind);
                  }
               }
               else if(cacheService.getProgress(item.url) > 0)
               {
                  menu.add(
                     MENUGROUP_REWIND_AUDIOITEM,
                        pos, 0, R.string.audio_context_menu_rewind);
               }
               // Delete appears only for cached items.
               if(item != null && cacheService.isCached(item.url))
               {
                  menu.add(
                     MENUGROUP_DELETE_AUDIOITEM, pos,
                        0, R.string.audio_context_menu_delete);
               }
            }
         }
         if(shareInContextMenu)
         {
            menu.add (MENUGROUP_SHARE_AUDIOITEM, pos, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return ACTIVITY_TYPE;
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return(getString(R.string.Podcast_1580206522_d3b01fc1fc_activity_title));
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   /**
    * Parent activity class names come from a resource array; the base class decides how to use
    * them.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      String[] parentClassNamesArray =
         getResources().getStringArray(R.array.
            activity_000_classes);
      return(parentClassNamesArray);
   }

   @Override
   protected boolean isParentReachable()
   {
      boolean reachable = false;
      reachable = parentChecker.isReachable(this,
         "material");
      return(reachable);
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Reloads the banner into the same container onCreate uses.
    */
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdLoader.loadBanner(
         this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * -1 means no color, so the previous toolbar color is kept.
    */
   @Override
   protected void onToolbarSwatchReady(int color, int textColor)
   {
      if(color != -1)
      {
         toolbarColor = color;
      }
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Handles the player buttons. Play, pause and stop need an audio service; previous and next go
    * to the service only when it plays this playlist, otherwise they move this playlist's own
    * cursor and redraw.
    */
   @Override
   public void onClick(View v)
   {
      if(v != null)
      {
         int buttonId = v.getId();
         if(buttonId == R.id.play)
         {
            if(audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = PLAYER_TYPE_MEDIA;
               Intent playMediaIntent =
                  new Intent(audioService.getPlayAction(),
                     null, this, audioService.getClass());
               // Plays the playlist's current index, or 0 when there is no playlist.
               int trackIndex = 0;
               if(playlist != null)
               {
                  trackIndex = playlist.getCurrentIndex();
               }
               playMediaIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
               playMediaIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_MEDIA);
               startService(playMediaIntent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if(buttonId == R.id.pause)
         {
            if(audioService != null)
            {
               Intent pauseMediaIntent =
                  new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(pauseMediaIntent);
            }
         }
         else if(buttonId == R.id.stop)
         {
            if(audioService != null)
            {
               Intent stopMediaIntent =
                  new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopMediaIntent);
            }
         }
         else if(buttonId == R.id.prev)
         {
            if(isPlayingCurrentPlaylist())
            {
               Intent prevMediaIntent =
                  new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(prevMediaIntent);
            }
            else if(playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if(adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
         }
         else if(buttonId == R.id.next)
         {
            if(isPlayingCurrentPlaylist())
            {
               Intent nextMediaIntent =
                  new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(nextMediaIntent);
            }
            else if(playlist != null)
            {
               playlist.next(Playlist.AdvanceMode.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if(adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
         }
         else if(buttonId == R.id.indicator_shuffle)
         {
            if(getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL)
            {
               Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
               getString(R.string.audio_shuffle_is_on);
            }
            else
            {
               Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
               getString(R.string.audio_shuffle_is_off);
            }
         }
         else if(buttonId == R.id.indicator_repeat)
         {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist counts as OFF.
            Playlist.RepeatMode repeatMode =
               playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode)
            {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;

               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;

               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;

               default:
                  break;
            }
         }
      }
   }

   /**
    * Restores saved state, reads the autoplay extra, then obtains the playlist by one of three
    * paths: wait for a manager already at work, ask the manager to load the saved file, or build
    * the playlist directly from resources when it is not expandable.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // The local broadcast manager is fetched here, before onStart registers any receiver with
      // it.
      localBroadcast = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Podcast_1580206522_d3b01fc1fc_activity_title);

      // recyclerView and layoutManager must exist before any path below calls refreshList.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      boolean trackInfoRestored = false;
      // A restored bundle brings back the track-info dialog state, the status text and the spinner
      // and refresh flags.
      if(savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean(kShowingTrackInfo);
         lastBadHtml = savedInstanceState.getString(kLastBadHtml);

         trackInfoItem =
            (AudioItem) savedInstanceState.getParcelable(kGettingTrackInfo);
         if(trackInfoItem != null)
         {
            trackInfoRestored = true;
         }
         trackTitle = savedInstanceState.getString(kTrackInfoTitle);
         trackAlbum = savedInstanceState.getString(kTrackInfoAlbum);
         trackArtist = savedInstanceState.getString(kTrackInfoArtist);
         trackYear = savedInstanceState.getString(kTrackInfoYear);
         trackShoutcast =
            savedInstanceState.getString(kTrackInfoShoutcast);
         trackDescription =
            savedInstanceState.getString(kTrackInfoDescription);
         trackInfoScrollY = savedInstanceState.getInt(kScrollY, SCROLLY_ABSENT);

         statusText =
            savedInstanceState.getString(kStatusText);
         if(statusText != null)
         {
            setTrackTitle(statusText);
         }

         progressPending = savedInstanceState.getBoolean(kStartProgressWhenActionReady);
         refreshNeeded = savedInstanceState.getBoolean(kNeedRefreshAction);
         playlistExpandable = savedInstanceState.getBoolean(kPlaylistIsExpandable);
      }

      // AutoPlayTrack is an int extra; -1 means no track was requested.
      Intent playIntent =
         getIntent();
      if(playIntent != null)
      {
         autoPlayTrack = playIntent.getIntExtra("AutoPlayTrack", -1);
         playIntent.getBooleanExtra("fromNotification", false);
      }

      // Cleared on each create, so only the explicit track request reaches the connect and refresh
      // paths.
      autoStartPending = false;

      // While the manager is loading or expanding, its broadcast delivers the playlist, so nothing
      // is reloaded here. Only the refresh item is decided, and the spinner resumes if an expand is
      // still running.
      boolean listExists =
         Podcast_1580206522_d3b01fc1fc_PlaylistManager.isLoadingOrExpanding(this);

      if(listExists)
      {
         // On a fresh start expandability is decided here; after a restore the bundle value
         // stands.
         if(savedInstanceState == null)
         {
            playlistExpandable =
               Playlist.isExpandable(this,
                  R.array.Podcast_1580206522_d3b01fc1fc_track_types,
                  R.array.Podcast_1580206522_d3b01fc1fc_track_files);
            refreshNeeded = playlistExpandable;
         }
         if(Podcast_1580206522_d3b01fc1fc_PlaylistManager.isExpanding(this))
         {
            startRefreshSpinner();
         }
      }
      else
      {
         playlistExpandable =
            Playlist.isExpandable(this,
               R.array.Podcast_1580206522_d3b01fc1fc_track_types,
               R.array.Podcast_1580206522_d3b01fc1fc_track_files);
         // For an expandable playlist the refresh entry is enabled and the saved playlist is
         // requested from the manager, normally with a one-day maximum age.
         if(playlistExpandable)
         {
            refreshNeeded = true;
            // A track-info restore passes 0 instead.
            long maxAgeMsecs = DateUtils.DAY_IN_MILLIS;
            if(showingTrackInfo == true || trackInfoRestored == true)
            {
               maxAgeMsecs = 0;
            }
            loadPlaylist(maxAgeMsecs);
         }
         else
         {
            // Not expandable: the playlist is built synchronously from the four resource arrays
            // and shown at once.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = PLAYLIST_PREFIX;
            builder = builder.fromResources(this,
               R.array.Podcast_1580206522_d3b01fc1fc_track_files,
               R.array.Podcast_1580206522_d3b01fc1fc_track_titles,
               R.array.Podcast_1580206522_d3b01fc1fc_track_descriptions,
               R.array.Podcast_1580206522_d3b01fc1fc_track_types);
            builder.expandMode = Playlist.ExpandMode.MANUAL;
            builder.playOrder = getPlayOrder();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.itemClassName = PLAYING_ITEM_TYPE;
            playlist = builder.build();
            refreshList();
         }
      }

      // NOTE: Make phone's volume control control only audio
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdLoader.loadBanner(
         this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // Records the display rotation at creation time.
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if(display != null)
      {
         displayRotation = display.getRotation();
      }
   }

   /**
    * Inflates the options menu, shows or removes share, keeps the refresh item only when
    * refreshNeeded, and replays a parked spinner request.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu, menu);
      if(showShareAction)
      {
         MenuItem item = menu.findItem(R.id.share);
         if(item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      if(refreshNeeded)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if(progressPending)
         {
            startRefreshSpinner();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      // The three-argument overload belongs to the base activity.
      return(super.onCreateOptionsMenu(inflater, menu, true));
   }

   /**
    * Creates the two managed dialogs; other IDs go to the base class.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch(id)
      {
         // The inflated view is kept in trackInfoView because onPrepareDialog fills it on each
         // show.
         case DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton)
                  {
                     // OK and cancel both clear showingTrackInfo, so a restart does not reopen the
                     // dialog.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;

         case DIALOG_TRACK_INFO_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     // Cancelling stops the fetch and clears the item, so a restart does not begin
                     // it again; removeDialog makes the next showDialog build and prepare a fresh
                     // dialog.
                     if(trackInfoTask != null)
                     {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                     }
                  }
               }
            );
            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return(dialog);
   }

   /**
    * Cancels a running info fetch and drops the item and the audio service reference.
    */
   @Override
   public void onDestroy()
   {
      if(trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Handles the options menu; handled items return true and the rest go to the base class.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      Intent startIntent = null;

      // Handle item selection
      boolean menuItemHandled = true;
      switch(item.getItemId())
      {
         case R.id.stop:
            if(audioService != null)
            {
               Intent stopMediaIntent =
                  new Intent(audioService.getStopAction(),
                     null, this, audioService.getClass());
               startService(stopMediaIntent);
            }
            break;

         case R.id.share:
         {
            String sentence = "";
            // Prefers the service's now-playing text, skipping it when it equals the no_track
            // string, and then adds the current item's URL.
            if(audioService != null && audioService.hasCurrentTrack())
            {
               String title = audioService.getNowPlayingText();
               if(title != null &&
                  title.length() > 0 &&
                  title.equals(getString(R.string.no_track)) == false)
               {
                  sentence = getString(R.string.listening_to, title);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if(currentItem != null)
               {
                  if(sentence.length() > 0)
                  {
                     sentence += " ";
                  }
                  sentence += currentItem.url;
               }
            } else if(playlist != null &&
               playlist.getCurrentIndex() != -1) {
               sentence = describeTrack(playlist.getCurrentItem());
            }
            // Falls back to the activity name when no sentence could be built.
            if (sentence.length() == 0)
            {
               sentence = getString(R.string.listening_to, ActivityUtils.getActivityName(this, sourceId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, sentence);
            startActivity (shareIntent);
            break;
         }

         case R.id.preferences:
            startIntent =
               new Intent(this, PodcastPreferences.class);
            break;

         // Opens the episode activity on the current track of this playlist when the service plays
         // it, or explains with a toast that there is none.
         case R.id.goto_current_track:
         {
            boolean isPlayingThis = false;
            int playIndex = -1;
            if(playlist != null && audioService != null)
            {
               isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
               playIndex = playlist.getCurrentIndex();
            }
            if(isPlayingThis && playIndex != -1)
            {
               startIntent =
                  new Intent(this, Podcast_1580206522_d3b01fc1fc_Episode.class);
               startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               startIntent.putExtra(TRACK_INDEX, playIndex);
               Podcast_1580206522_d3b01fc1fc_PlaylistManager.setCurrentPlaylist(playlist);
            }
            else
            {
               Toast.makeText(this, R.string.no_current_track,
                  Toast.LENGTH_LONG).show();
            }
            break;
         }

         // Saves the scroll position before the expand rebuilds the list.
         case R.id.refresh:
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;

         // Shuffle items leave menuItemHandled false, so the base class receives them.
         case R.id.shuffle_mode_on:
         {
            Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
            menuItemHandled = false;
            break;
         }

         case R.id.shuffle_mode_off:
         {
            Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
            menuItemHandled = false;
            break;
         }

         // Repeat items need a playlist; without one they go to the base class.
         case R.id.repeat_mode_off:
            if(playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
               menuItemHandled = false;
            }
            break;

         case R.id.repeat_mode_single:
            if(playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
               menuItemHandled = false;
            }
            break;

         case R.id.repeat_mode_all:
            if(playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
               menuItemHandled = false;
            }
            break;

         default:
            menuItemHandled = false;
            break;
      }
      // An item that built an intent counts as handled once the intent is started.
      if(startIntent != null)
      {
         startActivity(startIntent);
         menuItemHandled = true;
      }
      return((menuItemHandled == true) ? true : super.onOptionsItemSelected(item));
   }

   /**
    * Saves the list position and playback index each time the activity leaves the foreground.
    */
   @Override
   public void onPause()
   {
      super.onPause();

      saveListState();
      configChanging = false;
   }

   /**
    * For the info dialog, fills each section and hides those that are empty; for the progress
    * dialog, starts the fetch suited to the item.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      switch(id)
      {
         case DIALOG_TRACK_INFO:
            if(showingTrackInfo && trackInfoView != null)
            {
               TextView view;
               view = (TextView) trackInfoView.findViewById(R.id.title_text);
               if(view != null)
               {
                  String titleString = null;
                  if(trackTitle != null &&
                     trackTitle.length() > 0)
                  {
                     titleString = trackTitle;
                  }
                  else
                  {
                     titleString =
                        getString(R.string.track_has_no_title);
                  }
                  view.setText(titleString);
               }

               // Artist, album, year, stream stats and description all follow one rule: a
               // non-empty value shows its heading, line and text, and an empty one hides all
               // three.
               View headingView = null;
               View lineView = null;
               TextView textView = null;
               headingView = trackInfoView.findViewById(R.id.artist_heading);
               lineView = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if(trackArtist != null && trackArtist.length() > 0)
               {
                  if(headingView != null)
                  {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if(lineView != null)
                  {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if(textView != null)
                  {
                     textView.setText(trackArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if(headingView != null)
                  {
                     headingView.setVisibility(View.GONE);
                  }
                  if(lineView != null)
                  {
                     lineView.setVisibility(View.GONE);
                  }
                  if(textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               headingView = null;
               lineView = null;
               textView = null;
               headingView = trackInfoView.findViewById(R.id.album_heading);
               lineView = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if(trackAlbum != null && trackAlbum.length() > 0)
               {
                  if(headingView != null)
                  {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if(lineView != null)
                  {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if(textView != null)
                  {
                     textView.setText(trackAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if(headingView != null)
                  {
                     headingView.setVisibility(View.GONE);
                  }
                  if(lineView != null)
                  {
                     lineView.setVisibility(View.GONE);
                  }
                  if(textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               headingView = null;
               lineView = null;
               textView = null;
               headingView = trackInfoView.findViewById(R.id.year_heading);
               lineView = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if(trackYear != null && trackYear.length() > 0)
               {
                  if(headingView != null)
                  {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if(lineView != null)
                  {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if(textView != null)
                  {
                     textView.setText(trackYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if(headingView != null)
                  {
                     headingView.setVisibility(View.GONE);
                  }
                  if(lineView != null)
                  {
                     lineView.setVisibility(View.GONE);
                  }
                  if(textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               headingView = null;
               lineView = null;
               textView = null;
               headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
               lineView = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if(trackShoutcast != null && trackShoutcast.length() > 0)
               {
                  if(headingView != null)
                  {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if(lineView != null)
                  {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if(textView != null)
                  {
                     textView.setText(trackShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if(headingView != null)
                  {
                     headingView.setVisibility(View.GONE);
                  }
                  if(lineView != null)
                  {
                     lineView.setVisibility(View.GONE);
                  }
                  if(textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               headingView = null;
               lineView = null;
               textView = null;
               headingView = trackInfoView.findViewById(R.id.description_heading);
               lineView = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if(trackDescription != null && trackDescription.length() > 0)
               {
                  if(headingView != null)
                  {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if(lineView != null)
                  {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if(textView != null)
                  {
                     textView.setText(trackDescription);
                     textView.setVisibility(View.VISIBLE);
                     // The scroll is posted so it runs after layout, when the text's height is
                     // known.
                     final ScrollView scrollView =
                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if(scrollView != null) {
                        scrollView.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if(headingView != null)
                  {
                     headingView.setVisibility(View.GONE);
                  }
                  if(lineView != null)
                  {
                     lineView.setVisibility(View.GONE);
                  }
                  if(textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }
            }
            break;

         // Chooses the fetch: live streams use PlaylistUrlTask unless their URL equals
         // lastBadHtml, in which case the dialog opens without stats; assets use AssetInfoTask on
         // an opened file descriptor; other items use RemoteInfoTask. Each listener calls
         // showTrackInfo.
         case DIALOG_TRACK_INFO_PROGRESS:
            // Copied into a final local because the listeners below capture it.
            final AudioItem src = trackInfoItem;
            if(src != null)
            {
               if(src.type.isLiveStream())
               {
                  if(isNewHtml(src.url))
                  {
                     trackInfoItem = src;
                     InfoTask.InfoListener listener =
                        new InfoTask.InfoListener()
                        {
                           @Override
                           public void onLoadInfo(
                              final ListenerStats stats)
                           {
                              showTrackInfo(src, stats);
                           }
                        };
                     PlaylistUrlTask scanTask =
                        new PlaylistUrlTask(listener);
                     trackInfoTask = scanTask;
                     scanTask.execute(new String[] { src.url });
                  }
                  else
                  {
                     showTrackInfo(src, ListenerStats.none());
                  }
               }
               else
               {
                  trackInfoItem = src;
                  InfoTask.InfoListener listener =
                     new InfoTask.InfoListener()
                     {
                        @Override
                        public void onLoadInfo(
                           final ListenerStats stats)
                        {
                           showTrackInfo(src, stats);
                        }
                     };
                  if(src.isAsset())
                  {
                     AssetInfoTask scanTask = new AssetInfoTask(listener);
                     trackInfoTask = scanTask;

                     try {
                        String audioFile = src.url;
                        String folder = playlist.folder;
                        // Example: folder audio and URL ep1.mp3 open the asset audio/ep1.mp3; a
                        // null or empty folder leaves the URL as it is.
                        if(folder != null && "".equals(folder) == false)
                        {
                           audioFile = folder + "/" + audioFile;
                        }
                        // An IOException from opening the asset clears the fetch and removes the
                        // progress dialog.
                        scanTask.execute(new AssetFileDescriptor[] { getAssets().openFd(audioFile) });
                     } catch(IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if(handler != null)
                        {
                           handler.post(
                              new Runnable()
                              {
                                 @Override
                                 public void run()
                                 {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                 }
                              });
                        }
                     }
                  }
                  else
                  {
                     RemoteInfoTask scanTask = new RemoteInfoTask(listener);
                     trackInfoTask = scanTask;
                     scanTask.execute(new String[] { src.url });
                  }
               }
            }
            else
            {
               // With no item to fetch, the progress dialog is removed.
               if(handler != null)
               {
                  handler.post(
                     new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                     }
                  );
               }
            }
            break;
      }
   }

   /**
    * The go-to-current-track item is visible only when the service plays this playlist and the
    * playlist has a current index.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
      if(currentTrackItem != null)
      {
         boolean isPlayingThis = false;
         int playIndex = -1;
         if(playlist != null && audioService != null)
         {
            isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
            playIndex = playlist.getCurrentIndex();
         }
         currentTrackItem.setVisible(isPlayingThis &&
            (playIndex != -1));
      }
      return(super.onPrepareOptionsMenu(menu));
   }

   /**
    * For expandable playlists, reads the manager's stored status: EXPANDED expands again and SAVED
    * reloads with a one-day maximum age, while any other status does nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if(playlistExpandable)
      {
         AdLoader.reset();
         PlaylistStatus playlistStatus = Podcast_1580206522_d3b01fc1fc_PlaylistManager.readStatus(this);
         if(playlistStatus == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if(playlistStatus == PlaylistStatus.SAVED)
         {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   /**
    * Marks that a configuration change is under way.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      configChanging = true;
      return(super.onRetainCustomNonConfigurationInstance());
   }

   /**
    * Saves the track-info state, the spinner and refresh flags, and the status text; the item
    * being fetched is saved only when set.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      if(trackInfoItem != null)
      {
         outState.putParcelable(kGettingTrackInfo, trackInfoItem);
      }
      outState.putString(kLastBadHtml, lastBadHtml);
      outState.putBoolean(kShowingTrackInfo, showingTrackInfo);
      // The scroll offset is read from the live view only while the dialog is showing.
      if(showingTrackInfo && trackInfoView != null)
      {
         View scrollView = null;
         scrollView = trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(kScrollY, trackInfoScrollY);
         }
      }
      outState.putString(kTrackInfoTitle, trackTitle);
      outState.putString(kTrackInfoAlbum, trackAlbum);
      outState.putString(kTrackInfoArtist, trackArtist);
      outState.putString(kTrackInfoYear, trackYear);
      outState.putString(kTrackInfoShoutcast, trackShoutcast);
      outState.putString(kTrackInfoDescription, trackDescription);
      outState.putBoolean(kStartProgressWhenActionReady, progressPending);
      outState.putBoolean(kNeedRefreshAction, refreshNeeded);
      outState.putBoolean(kPlaylistIsExpandable, playlistExpandable);
      outState.putString(kStatusText, statusText);
   }

   /**
    * Binds the services and registers the four receivers; each step is skipped when already done,
    * and onStop undoes each one.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      playerMode = PodcastPreferences.getPlayMode(this);

      // audioBindRequested prevents a second bind while the first is still pending.
      if(audioBound == false && audioBindRequested == false) {
         audioBindRequested = true;
         Intent serviceIntent = null;
         serviceIntent =
            new Intent(AUDIO_START_ACTION,
               null, this, AudioService.class);
         serviceIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_MEDIA);
         bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
      }
      if(cacheBound == false && cacheBindRequested == false)
      {
         cacheBindRequested = true;
         Intent serviceIntent =
            new Intent(CACHE_START_ACTION,
                 null, getApplicationContext(), AudioCacheService.class);
         // Started before binding, so the cache service keeps running after unbind until it is
         // stopped.
         startService(serviceIntent);
         bindService(serviceIntent, cacheConnection,
            BIND_AUTO_CREATE | BIND_IMPORTANT);
      }
      else if(cacheBound == true && cacheService != null)
      {
         // Already bound: the cache files are selected and merged again, as on connect.
         cacheService.selectCache(AUDIO_CACHE_FILE);
         cacheService.mergeCache(PLAYER_CACHE_FILE);
      }

      IntentFilter filter = null;
      // Receivers are created only when their field is null; onStop unregisters them and sets the
      // field back to null.
      if(cacheReceiver == null)
      {
         filter = new IntentFilter(CACHE_DOWNLOADED);
         filter.addAction(CACHE_STATUS_CHANGE);
         filter.addAction(CACHE_ALREADY_IN_CACHE);
         filter.addAction(CACHE_DELETED);
         filter.addAction(CACHE_LOADED);
         filter.addAction(CACHE_CANCELLED);
         filter.addAction(CACHE_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();
         if(cacheReceiver != null)
         {
            localBroadcast.registerReceiver(cacheReceiver, filter);
         }
      }
      if(audioReceiver == null)
      {
         filter = new IntentFilter(AUDIO_STATE_CHANGED);
         filter.addAction(AUDIO_NOW_PLAYING_TEXT_CHANGED);
         filter.addAction(AUDIO_POSITION_CHANGED);
         filter.addAction(AUDIO_TRACK_CHANGED);
         filter.addAction(AUDIO_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if(audioReceiver != null)
         {
            localBroadcast.registerReceiver(audioReceiver, filter);
         }
      }
      if(ringtoneReceiver == null)
      {
         filter = new IntentFilter(RINGTONE_SET);
         filter.addAction(RINGTONE_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if(ringtoneReceiver != null)
         {
            localBroadcast.registerReceiver(ringtoneReceiver, filter);
         }
      }
      if(playlistReceiver == null)
      {
         filter = new IntentFilter(PLAYLIST_LOADED);
         filter.addAction(PLAYLIST_NOT_LOADED);
         filter.addAction(PLAYLIST_SAVED);
         filter.addAction(PLAYLIST_EXPANDED);
         filter.addAction(PLAYLIST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if(playlistReceiver != null)
         {
            localBroadcast.registerReceiver(playlistReceiver, filter);
         }
      }
   }

   /**
    * Undoes onStart: saves the playlist, cancels the sync, unbinds both services, unregisters the
    * receivers, and releases the cached views and the spinner.
    */
   @Override
   public void onStop()
   {
      super.onStop();

      // Saves only expandable playlists, and only when the manager is neither saving nor
      // expanding.
      if(playlistExpandable &&
         Podcast_1580206522_d3b01fc1fc_PlaylistManager.isSavingOrExpanding(this) == false)
      {
         savePlaylist();
      }

      // Cancelled here because the task reads fields that the steps below clear.
      if(cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbinds even when the bind is still pending.
      if(audioBound || audioBindRequested)
      {
         unbindService(audioConnection);
         audioBound = false;
         audioBindRequested = false;
      }

      // The adapter drops the cache controller before the cache service is unbound.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if(adapter != null)
      {
         adapter.setCacheController(null);
      }
      // Asks the cache service to save, passing the current field, which is null when the service
      // never bound.
      AudioCacheService.requestSave(this, cacheService);
      if(cacheBound || cacheBindRequested)
      {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheBindRequested = false;
         cacheService = null;
      }
      if(cacheReceiver != null)
      {
         localBroadcast.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }
      if(audioReceiver != null)
      {
         localBroadcast.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if(ringtoneReceiver != null)
      {
         localBroadcast.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if(playlistReceiver != null)
      {
         localBroadcast.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // titleView is looked up again by the next setTrackTitle; seekBar is cleared as well.
      titleView = null;
      seekBar = null;
      stopRefreshSpinner();
   }
}
