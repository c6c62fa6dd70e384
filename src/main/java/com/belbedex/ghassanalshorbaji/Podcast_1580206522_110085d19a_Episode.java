/*
 * Shows one episode of the current podcast playlist with its details, playback position, status
 * line and controls to play, stream, pause, stop, rewind, seek, download, cancel, delete the
 * cached copy and share. Each start loads the playlist, picks the track index (kept index first,
 * then the launching intent), binds an audio playback service and an audio cache service, and
 * registers three local broadcast receivers; each stop saves the cache and undoes all of this.
 * Service callbacks and broadcasts feed the view through showTrack, refreshPlaybackView,
 * syncPlayerState, updateStatusText and updateMenuItems. Commands call a bound service directly
 * or, when it is not bound, send startService intents. The shared state is playlist plus
 * trackIndex, and most helpers show nothing or return early when either is missing.
 */
package com.belbedex.ghassanalshorbaji;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Episode detail screen - displays progress and controls for an
 * individual podcast episode.
 */
public class Podcast_1580206522_110085d19a_Episode extends AndromoActivity {
  /**
   * Ids for the long-press context menu, values 11 to 19. They only need to differ from each
   * other, because onContextItemSelected switches on them and passes any other id to the base
   * class.
   */
  private static final int CANCEL_DOWNLOAD                = 13;
  private static final int DELETE_CONTEXT_MENU_ITEM       = 19;
  private static final int DOWNLOAD                        = 12;
  private static final int DOWNLOAD_AND_PLAY              = 11;
  private static final int PAUSE_CONTEXT_MENU_ITEM        = 16;
  private static final int PLAY_CONTEXT_MENU_ITEM         = 15;
  private static final int RESET_CONTEXT_MENU_ITEM        = 18;
  private static final int STOP_CONTEXT_MENU_ITEM         = 17;
  private static final int STREAM_CONTEXT_MENU_ITEM       = 14;

  /**
   * Static, so one checker serves every instance of this screen; only isParentReachable uses it.
   */
  private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
  /**
   * Created when the activity is constructed, so it posts to that thread's looper; it runs the
   * delayed status restore after a cached file is deleted.
   */
  private final Handler handler                           = new Handler();
  /**
   * Gates every download choice: while false the context menu adds no download entries and
   * onPrepareOptionsMenu hides download, cancel and delete.
   */
  private static boolean downloadAllowed;

  /**
   * -1 means the id has not been looked up yet; onCreate fills it once.
   */
  int analyticsId                                         = -1;
  private AudioServiceReceiver audioReceiver;
  private LocalBroadcastManager broadcastManager;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * audioServiceConnected is set only in onServiceConnected; audioBindPending is set just before
   * bindService. Together they stop onStart from binding twice, and onStop unbinds when either is
   * true.
   */
  private boolean audioServiceConnected;
  private boolean audioBindPending;
  private AudioService audioService;
  /**
   * Flipped by the blink runnable on every tick to alternate the current-time label between
   * visible and invisible.
   */
  private boolean blinkVisible;
  private MenuItem cancelDownloadItem;
  /**
   * Same pairing as the audio flags: cacheBindPending is set before binding, cacheBound when the
   * connection arrives.
   */
  private boolean cacheBindPending;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private ImageButton playButton;
  private Playlist playlist;
  private ImageButton pauseButton;
  /**
   * Starts as STREAM and is replaced in each onStart by the stored preference, so play taps and
   * the context Play entry follow the user's setting.
   */
  private PlayMode playMode                               = PlayMode.STREAM;
  private MenuItem deleteItem;
  private MenuItem downloadItem;

  private MenuItem gotoCurrentTrackItem;

  private FileDownloaderReceiver downloadReceiver;
  private ProgressBar downloadProgress;
  private SeekBar seekBar;
  private TextView statusText;
  private TextView totalTimeText;
  private TextView currentTimeText;
  private View buttonsView;
  /**
   * ARGB white with alpha 0xdf; applyToolbarTint overwrites it with the theme or swatch color
   * before it is applied.
   */
  private int tintColor                                   = 0xdfffffff;
  private int toolbarColor;


  /**
   * -1 means no track shown. showTrack writes it only after it found an item at the index, and
   * onSaveInstanceState keeps it across recreation.
   */
  private int trackIndex                                  = -1;
  /**
   * While false, onCreateOptionsMenu removes the share entry from the inflated menu.
   */
  private boolean shareEnabled                            = false;


  @Override
  protected String getActivityTitleForAnalytics() {
    // The same string resource also sets the toolbar title in onCreate.
    return getString(R.string.Podcast_1580206522_110085d19a_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Names of the activity classes that may act as this screen's parent, read from a resource
    // array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() { return true; }

  @Override
  protected boolean isParentReachable() {
    // Asks the static checker whether a parent screen can be reached from here, with the key
    // "material".
    return navigationHelper.isReachable(this,"material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    // finish runs before the base handler so the screen closes even if the base class handles the
    // back press differently.
    finish();
    super.onBackPressed();
  }


  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent cacheRequestIntent;
    int itemId = item.getItemId();

    switch (itemId) {
      case PLAY_CONTEXT_MENU_ITEM:
        // Play follows the saved play mode, while the Stream entry below forces streaming whatever
        // the preference says.
        playTrack(playMode);
        getActivityTitleForAnalytics();
        break;

      case STREAM_CONTEXT_MENU_ITEM:
        playTrack(PlayMode.STREAM);
        getActivityTitleForAnalytics();
        break;

      case PAUSE_CONTEXT_MENU_ITEM:
        // Pausing is sent only when the service holds this playlist with this episode as its
        // current track, so it never pauses another episode.
        if (isCurrentTrackPlaying()) {
          pauseTrack();
        }
        break;

      case STOP_CONTEXT_MENU_ITEM:
        // Stop goes through a startService intent with the STOP action instead of a direct call,
        // and only while the service plays this screen's playlist.
        if (isPlaylistActive()) {
          Intent stopIntent = new Intent("com.belbedex.ghassanalshorbaji.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(stopIntent);
        }
        break;

      case RESET_CONTEXT_MENU_ITEM:
        // Rewind seeks the service to 0 and clears the saved position of the service's current
        // item, which is the playlist's current item and not necessarily the shown one; the seek
        // bar is cleared only when the shown track is that item.
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null) {
              cacheService.setProgress(audioItem.url, 0);
            }
          }
          if (getSeekBar() != null) {
            if (isCurrentTrackPlaying()) {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }
        }
        break;

      case DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          // The autoplay PendingIntent needs the item's title, so nothing is queued when the shown
          // index has no item.
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            // A fresh request code keeps this PendingIntent from being matched with an earlier one
            // made from an equal intent, which would reuse the old extras.
            int autoplayRequestCode = RequestCodes.next();
            PendingIntent autoplayIntent = Podcast_1580206522_110085d19a.createPlayPendingIntent(
                this,playlist,trackIndex,audioItem.title,autoplayRequestCode);

            // A bound cache service takes the request directly; otherwise a DOWNLOAD intent
            // carries the URL, AUTOPLAY true and the PendingIntent to fire when the download
            // completes.
            if (cacheService != null) {
              cacheService.download(
                  getCurrentUrl(),false,true,autoplayIntent);

            } else {

              cacheRequestIntent = new Intent("com.belbedex.ghassanalshorbaji.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheRequestIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI", getCurrentUrl());
              cacheRequestIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.AUTOPLAY", true);
              cacheRequestIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(cacheRequestIntent);
            }
            getActivityTitleForAnalytics();
          }
        }
        break;

      case DOWNLOAD:
        if (cacheService != null) {
          // Plain download: autoplay is false on both paths, and no PendingIntent is built.
          cacheService.download(getCurrentUrl(),false);
        } else {
          cacheRequestIntent = new Intent("com.belbedex.ghassanalshorbaji.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          cacheRequestIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI",getCurrentUrl());
          cacheRequestIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.AUTOPLAY", false);
          startService(cacheRequestIntent);
        }
        break;

      case CANCEL_DOWNLOAD:
        // Cancel has no intent fallback, so it does nothing while the cache service is unbound.
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentUrl());
        }
        break;

      case DELETE_CONTEXT_MENU_ITEM:
        // Delete works bound or unbound; the DELETED broadcast later updates the status line and
        // menus.
        if (cacheService != null) {
          cacheService.deleteCache(getCurrentUrl());
        } else {
          cacheRequestIntent = new Intent("com.belbedex.ghassanalshorbaji.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          cacheRequestIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI",getCurrentUrl());
          startService(cacheRequestIntent);
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Fetched before onStart, which registers all three receivers with it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast_1580206522_110085d19a_activity_title);

    // Set the episode-specific controls (track details and download progress)
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    // Inflates the episode-specific controls into the stub. NO_ID leaves the inflated root with
    // the id from its own layout instead of overwriting it.
    if (stub != null) {
      stub.setLayoutResource(R.layout.episode_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Hook up the click listeners and long-press context menus
    if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
    // Play and pause buttons open onCreateContextMenu on long press; the buttons area gets a
    // context menu too and has its click listener swapped by setPlayPauseVisibility.
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    if (buttonsView == null) { buttonsView = findViewById(R.id.buttons); }
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }

    // The lookup key is this podcast's activity class name; the id is later used to name the
    // activity in showTrack.
    if (analyticsId == -1) {
      analyticsId = ActivityUtils.getActivityId(this,"com.belbedex.ghassanalshorbaji.Podcast_1580206522_110085d19a");
    }

    if (savedInstanceState != null) {
      // Restore value of members from saved state
      trackIndex = savedInstanceState.getInt("Track");
      // Reads back the "Track" value written by onSaveInstanceState and renders it only when a
      // playlist is already present.
      if (playlist != null && trackIndex != -1) {
        showTrack(trackIndex);
      }
    }

    // Go to the track given by the launching intent
    if (playlist != null && trackIndex == -1) {
      // The playlist is reloaded from the manager before the TRACK_INDEX extra is rendered; a
      // missing extra gives -1, which showTrack ignores when no item exists there.
      Intent intent = getIntent();
      if (intent != null) {
        int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast_1580206522_110085d19a_PlaylistManager.getCurrentPlaylist();
        showTrack(intentTrackIndex);
      }
    }


    AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Makes the hardware volume keys change the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // -1 tells applyToolbarTint to use the theme's toolbar text color until a swatch arrives.
    applyToolbarTint(-1);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {

    // Only the header is added when the cache service or playlist is missing, because every entry
    // below depends on cache status.
    super.onCreateContextMenu(menu, v, menuInfo);

    if (menu == null) { return; }

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if (cacheService == null || playlist == null) { return; }

    AudioItem item = playlist.getItem(trackIndex);
    // Local, asset or already cached items, and a missing item, get the playback entries; a remote
    // item not in the cache falls through to the download and stream entries.
    if (item == null || !item.isRemote() || cacheService.isCached(getCurrentUrl())) {

      // Add menu options for playing, pausing and stopping the item
      if (audioService == null) {
        // With no audio service, isCurrentTrackPlaying is false, so Play is always added and
        // audioService.isPlaying is never evaluated.
        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
          addMenuItemIfMissing(menu, PLAY_CONTEXT_MENU_ITEM, R.string.audio_context_menu_play);
        }

      } else {
        // Play and Pause are mutually exclusive: Pause appears only while the service is playing
        // this very track, Play otherwise.
        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
          addMenuItemIfMissing(menu, PLAY_CONTEXT_MENU_ITEM, R.string.audio_context_menu_play);
        }
        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
          addMenuItemIfMissing(menu, PAUSE_CONTEXT_MENU_ITEM, R.string.audio_context_menu_pause);
        }

        // Stop appears while this track is playing or paused, so a paused episode can still be
        // stopped.
        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItemIfMissing(menu, STOP_CONTEXT_MENU_ITEM, R.string.audio_context_menu_stop);
        }

      }

      // Rewind appears only once the seek bar has moved past zero.
      if (seekBar != null && seekBar.getProgress() > 0) {
        addMenuItemIfMissing(menu, RESET_CONTEXT_MENU_ITEM, R.string.audio_context_menu_rewind);
      }

      if (cacheService.isCached(getCurrentUrl())) {
        addMenuItemIfMissing(menu, DELETE_CONTEXT_MENU_ITEM, R.string.audio_context_menu_delete);
      }

      return;
    }

    // Show the download and play option
    if (downloadAllowed && canDownload(getCurrentUrl())) {
      // Both download entries need the download flag and a status that canDownload accepts, so an
      // item already queued, downloading, downloaded or playing gets neither.
      addMenuItemIfMissing(menu, DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
      addMenuItemIfMissing(menu, DOWNLOAD, R.string.audio_context_menu_download);
    }

    // Add options to cancel, stream, pause and stop depending on current status
    if (isQueuedOrDownloading(getCurrentUrl())) {
      // Cancel covers the queued state as well as an active download.
      addMenuItemIfMissing(menu, CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
    }

    CacheItem.CacheStatus streamStatus = getCacheStatus(getCurrentUrl());
    // Streaming is offered only for statuses other than streaming, downloading, downloaded,
    // playing or paused, for example NONE; the cacheService check repeats the guard at the top.
    boolean canStream = (cacheService != null
        && streamStatus != CacheItem.CacheStatus.STREAMING
        && streamStatus != CacheItem.CacheStatus.DOWNLOADING
        && streamStatus != CacheItem.CacheStatus.DOWNLOADED
        && streamStatus != CacheItem.CacheStatus.PLAYING
        && streamStatus != CacheItem.CacheStatus.PAUSED);
    if (canStream) {
      addMenuItemIfMissing(menu, STREAM_CONTEXT_MENU_ITEM, R.string.audio_context_menu_stream);
    }

    // isCurrentTrackPlaying is true only with a non-null audioService, so the isPlaying calls here
    // cannot run on null.
    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
      addMenuItemIfMissing(menu, PAUSE_CONTEXT_MENU_ITEM, R.string.audio_context_menu_pause);
    }

    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
      addMenuItemIfMissing(menu, STOP_CONTEXT_MENU_ITEM, R.string.audio_context_menu_stop);
    }

    if (seekBar != null && seekBar.getProgress() > 0) {
      addMenuItemIfMissing(menu,RESET_CONTEXT_MENU_ITEM,R.string.audio_context_menu_rewind);
    }

    if (cacheService.isCached(getCurrentUrl())) {
      addMenuItemIfMissing(menu,DELETE_CONTEXT_MENU_ITEM,R.string.audio_context_menu_delete);
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    // Keeps references to the download, cancel, delete and go-to-track items so updateMenuItems
    // and updateGotoTrackItem can change their visibility later without a menu argument.
    inflater.inflate(R.menu.podcast_episode_options_menu,menu);


    gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    // With sharing on, the share entry is always shown in the toolbar with its own icon; otherwise
    // it is removed from the menu.
    if (shareEnabled) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }


    // Uses the base class's three-argument overload, which receives the inflater and the menu.
    return super.onCreateOptionsMenu(inflater,menu,true);
  }

  @Override
  public void onDelayedAdLoad() {
    // Reloads the content ad into the same layout that onCreate fills.
    super.onDelayedAdLoad();

    AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onNewIntent(Intent intent) {
    // Called when the activity is launched again with a new intent
    if (intent != null) {
      // setIntent makes later getIntent calls, such as the fallback in onStart, see the new
      // extras.
      setIntent(intent);
      Playlist playlist = Podcast_1580206522_110085d19a_PlaylistManager.getCurrentPlaylist();
      // The current playlist is adopted only when the manager has one, so a null never replaces a
      // playlist already shown.
      if (playlist != null) {
        this.playlist = playlist;
      }
      int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      // Without a TRACK_INDEX extra the screen keeps its current episode.
      if (trackIndex != -1) {
        showTrack(trackIndex); // show selected track
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;

    // Share and preferences break out of the switch to reach startActivity at the end; every other
    // handled case returns true at once.
    switch (item.getItemId()) {
      case R.id.share:
        // The subject starts as the activity title and is replaced by the built message whenever a
        // playlist exists, so with a playlist but no item it becomes empty.
        String subject = getTitle().toString();
        String message = "";

        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String date = audioItem.date;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasDate = (date != null && date.length() > 0);

            // Artist, album and parsed date are joined with ", " and added to the title in
            // parentheses. Example: title "Ep 5", artist "Host", album "Show", no date gives "Ep 5
            // (Host, Show)"; the message then appends a space and the URL.
            if (hasArtist || hasAlbum || hasDate) {
              String detail = "";
              Date parsedDate;

              if (hasArtist) {
                detail = artist;
                if (hasAlbum) {
                  detail = detail + ", " + album;
                }
                if (hasDate) {
                  // The date is only added when DateParser returns a date, and it is shown as an
                  // abbreviated date without time.
                  parsedDate = DateParser.parse(date);
                  if (parsedDate != null) {
                    detail = detail + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }

              } else if (hasAlbum) {
                detail = album;
                if (hasDate) {
                  parsedDate = DateParser.parse(date);
                  if (parsedDate != null) {
                    detail = detail + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (hasDate) {
                parsedDate = DateParser.parse(date);
                if (parsedDate != null) {
                  detail = detail + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }

              title += " (" + detail + ")";
            }

            message = title + " " + audioItem.url;
          }
          subject = message;
        }

        // Create an intent to share the message
        intent = new Intent(android.content.Intent.ACTION_SEND);
        // Plain-text ACTION_SEND; the extra text is the listening_to string formatted with the
        // subject.
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
        break;

      case R.id.goto_current_track:
        if (playlist == null) {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else {
          // Jumps to the playlist's own current index; -1 means nothing is current and shows a
          // toast instead.
          int currentIndex = playlist.getCurrentIndex();
          if (currentIndex != -1) {
            showTrack(currentIndex);
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        }
        return true;

      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        break;

      case R.id.rewind:
        // Same steps as the context menu's rewind entry: seek to 0, clear the current item's saved
        // position, clear the bar when the shown track is current.
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null) {
              cacheService.setProgress(audioItem.url, 0);
            }
          }
          if (getSeekBar() != null) {
            if (isCurrentTrackPlaying()) {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }
        }
        return true;

      case R.id.stop:
        // Stopping goes through a STOP intent and only while the service holds this playlist.
        if (isPlaylistActive()) {
          intent = new Intent("com.belbedex.ghassanalshorbaji.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;

      case R.id.download:
        // Same download path as the context menu: direct call when bound, DOWNLOAD intent with
        // AUTOPLAY false when not.
        if (cacheService != null) {
          cacheService.download(getCurrentUrl(),false);
        } else {
          intent = new Intent("com.belbedex.ghassanalshorbaji.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI",getCurrentUrl());
          intent.putExtra("com.belbedex.ghassanalshorbaji.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;

      case R.id.cancel_download:
        // Cancel needs a bound cache service; there is no intent fallback.
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentUrl());
        }
        return true;

      case R.id.delete:
        // Delete uses the bound service or a DELETE intent with the URL.
        if (cacheService != null) {
          cacheService.deleteCache(getCurrentUrl());
        } else {
          intent = new Intent("com.belbedex.ghassanalshorbaji.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI",getCurrentUrl());
          startService(intent);
        }
        return true;


      default:
        // If we got here, the user's action was not recognized, so invoke the superclass to enable other menu choices
        return super.onOptionsItemSelected(item);
    }


    // Reached only by share and preferences, both of which assign intent before breaking.
    startActivity(intent);

    return(true);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The go-to-track entry shows only when the service holds this playlist, the playlist has a
    // current index, and that index differs from the shown track.
    if (gotoCurrentTrackItem != null) {
      if (playlist != null && audioService != null) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        boolean enableMenuItem = isCurrentPlaylist && currentIndex != -1 && currentIndex != trackIndex;
        gotoCurrentTrackItem.setVisible(enableMenuItem);
      } else {
        gotoCurrentTrackItem.setVisible(false);
      }
    }

    // Download entries are evaluated only when downloading is allowed and both the cache service
    // and playlist exist; otherwise all three are hidden.
    if (downloadAllowed && cacheService != null && playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      // Cacheable means a remote item not yet in the cache; download then needs an accepted status
      // and cancel needs a queued or running download.
      boolean cacheable = (item != null && item.isRemote() && !cacheService.isCached(getCurrentUrl()));

      if (downloadItem != null)      { downloadItem.setVisible(cacheable && canDownload(getCurrentUrl()));        }
      if (cancelDownloadItem != null){ cancelDownloadItem.setVisible(cacheable && isQueuedOrDownloading(getCurrentUrl())); }
      // Delete depends only on whether the URL is cached.
      if (deleteItem != null)        { deleteItem.setVisible(cacheService.isCached(getCurrentUrl())); }

    } else {
      if (downloadItem != null)       { downloadItem.setVisible(false);       }
      if (cancelDownloadItem != null) { cancelDownloadItem.setVisible(false); }
      if (deleteItem != null)         { deleteItem.setVisible(false);         }

    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Base state is saved first, then the shown index under "Track", the key onCreate reads back.
    super.onSaveInstanceState(savedInstanceState);

    // Save the current track
    savedInstanceState.putInt("Track", trackIndex);
  }

  @Override
  public void onStart() {
    super.onStart();

    // The playlist is loaded once per instance; later starts keep the one already held.
    if (playlist == null) {
      playlist = Podcast_1580206522_110085d19a_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      // A kept trackIndex, from saved state or an earlier start, wins over the intent's
      // TRACK_INDEX extra.
      if (trackIndex != -1) {
        showTrack(trackIndex); // show selected track
      } else {
        Intent intent = getIntent();

        // Go to the track specified by the 'Track Index' extra
        if (intent != null) {
          int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (intentTrackIndex != -1) {
            showTrack(intentTrackIndex); // show selected track
          }
        }
      }
    }

    // Read on every start so a preference changed in the settings screen applies on return.
    playMode = PodcastPreferences.getPlayMode(this);

    // bind to the service
    if (!audioServiceConnected && !audioBindPending) {
      // Player type 2 marks this screen's kind of player; the receivers and the connection
      // callback compare the service's type against the same value.
      audioBindPending = true;
      Intent intent = new Intent("com.belbedex.ghassanalshorbaji.audio.action.START", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.belbedex.ghassanalshorbaji.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // bind to the cache service
    if (!cacheBound && !cacheBindPending) {
      // The cache service is started as well as bound, so it keeps running after onStop unbinds;
      // BIND_IMPORTANT raises its priority while bound.
      cacheBindPending = true;
      Intent cacheIntent = new Intent("com.belbedex.ghassanalshorbaji.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(cacheIntent);
      bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else {
      // Cache service already bound - select the default cache and merge this podcast's cache
      if (cacheBound && cacheService != null) {
        // Selects the shared cache file and merges in this podcast's cache file, the same pair the
        // connection callback uses on first bind.
        cacheService.selectCache("audio_cache.dat");
        cacheService.mergeCache("Podcast_1580206522_110085d19a_cache.dat");
      }
    }

    // Each receiver is registered only when its field is null; onStop unregisters and clears them
    // so every start registers fresh ones.
    if (audioReceiver == null) {
      IntentFilter serviceFilter = new IntentFilter("com.belbedex.ghassanalshorbaji.broadcast.STATE_CHANGED");
      serviceFilter.addAction("com.belbedex.ghassanalshorbaji.broadcast.NOW_PLAYING_TEXT_CHANGED");
      serviceFilter.addAction("com.belbedex.ghassanalshorbaji.broadcast.POSITION_CHANGED");
      serviceFilter.addAction("com.belbedex.ghassanalshorbaji.broadcast.TRACK_CHANGED");
      serviceFilter.addAction("com.belbedex.ghassanalshorbaji.broadcast.ERROR");
      serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver,serviceFilter);
      }
    }

    if (downloadReceiver == null) {
      // Progress, completion, cancel and error broadcasts from the file downloader, handled by
      // FileDownloaderReceiver.
      IntentFilter downloadFilter = new IntentFilter("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.DOWNLOADED");
      downloadFilter.addAction("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.PROGRESS");
      downloadFilter.addAction("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.CANCELLED");
      downloadFilter.addAction("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.ERROR");
      downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

      downloadReceiver = new FileDownloaderReceiver();
      if (downloadReceiver != null) {
        broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
      }
    }

    if (cacheReceiver == null) {
      // Cache broadcasts, handled by AudioCacheServiceReceiver; LOADED reports a cache file
      // finishing loading.
      IntentFilter cacheFilter = new IntentFilter("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.ERROR");
      cacheFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.LOADED");
      cacheFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DOWNLOADING");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        broadcastManager.registerReceiver(cacheReceiver,cacheFilter);
      }
    }

    // Returns early until the audio service is connected; the connection callback calls it again
    // once the service arrives.
    refreshPlaybackView(); // capture state of playing status
  }


  @Override
  public void onStop() {
    super.onStop();

    // Runs while cacheService is still set, because the unbind below clears it.
    AudioCacheService.requestSave(this, cacheService);

    // Unbinding is also needed for a pending bind, since bindService already registered the
    // connection.
    if (audioServiceConnected || audioBindPending) {
      unbindService(audioConnection);
      audioServiceConnected = false;
      audioBindPending = false;
      audioService = null;
    }
    if (cacheBound || cacheBindPending) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindPending = false;
      cacheService = null;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (downloadReceiver != null) {
      broadcastManager.unregisterReceiver(downloadReceiver);
      downloadReceiver = null;
    }
    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // Cleared so the next start looks the views up again; the progress updater stops reposting
    // once seekBar is null.
    statusText = null;
    seekBar = null;
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor,int swatchTint) {
    // -1 means no swatch color, leaving backgrounds unchanged; the tint is still passed on, where
    // -1 selects the theme color.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout playbackControls = (LinearLayout) findViewById(R.id.music_controls);
      if (playbackControls != null) {
        playbackControls.setBackgroundColor(toolbarColor);
      }

      LinearLayout detailView = (LinearLayout) findViewById(R.id.episode_header);
      if (detailView != null) {
        detailView.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarTint(swatchTint);
  }

  @Override
  protected void setContentView() {
    // The base class calls this to set the layout that holds the controls stub.
    setContentView(R.layout.audio_episode_main);
  }

  /**
   * Looks the seek bar up on first use; onStop clears the field and refreshPlaybackView reassigns
   * it.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  // Updates the seek bar and the current time once a second while playing
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      boolean isCurrentTrack;
      if (seekBar != null) {
        // Updates only while the service is playing or paused and the service's current track is
        // the shown one. It reposts itself only while playing, so a pause leaves one final update
        // and a stop or a null bar ends the loop.
        if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
          isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

          if (isCurrentTrack) {
            int pos = audioService.getPosition();
            if (pos > 0) {
              seekBar.setProgress(pos);
              setCurrentTime(TimeFormatter.formatMillis(pos));
            } else {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater,1000);
          }
        }
      }
    }
  };

  /**
   * A click starts playback with the preferred play mode, the same as the context Play entry.
   */
  private final class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      playTrack(playMode);
      getActivityTitleForAnalytics();
    }
  }

  private final class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      pauseTrack();
    }
  }

  /**
   * setPlayPauseVisibility reuses these two instances for the buttons area, so it switches between
   * the play and pause actions.
   */
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();

  private void playTrack(PlayMode playMode) {
    int seekPosition;
    AudioItem item;
    Intent playIntent;

    // Nothing happens without a playlist or when trackIndex is outside it, for example -1.
    if (playlist == null) { return; }
    if (!playlist.isValidIndex(trackIndex)) { return; }

    // Make sure we were able to connect to the service
    if (audioService != null) {
      // The service gets the playlist before any PLAY intent, so the TRACK_INDEX extra refers to
      // this playlist.
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
    }

    item = playlist.getItem(trackIndex);

    if (item != null) {
      // Assets and local files play at once, with the seek bar position as the start point and
      // saved as the item's progress.
      if (item.isAsset() || item.isLocalFile()) {
        playIntent = new Intent("com.belbedex.ghassanalshorbaji.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        playIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.TRACK_INDEX",trackIndex);
        playIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.PLAYER_TYPE",2);

        seekPosition = getSeekProgress();
        playIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.SEEK_TO",seekPosition);
        if (cacheService != null) {
          cacheService.setProgress(item.url,seekPosition);
        }

        updateStatusText(CacheItem.CacheStatus.PLAYING);

        startAndBind(playIntent);
        return;
      }

      // Beyond this point only supported remote items continue.
      if (item.isUnsupported() || !item.isRemote()) { return; }


      // Remote items need the cache service to decide between cached playback, streaming and
      // downloading; when it is unbound a toast explains.
      if (cacheService != null) {

        // If the item is in the local cache, play it from there
        if (cacheService.isCached(item.url)) {
          // A cached copy is played whatever the play mode; status shows STREAMING when the
          // service is already streaming this same URL, else PLAYING.
          playIntent = new Intent("com.belbedex.ghassanalshorbaji.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          playIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.TRACK_INDEX",trackIndex);
          playIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.PLAYER_TYPE", 2);

          seekPosition = getSeekProgress();
          playIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.SEEK_TO", seekPosition);
          cacheService.setProgress(item.url, seekPosition);

          CacheItem.CacheStatus status = ((audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
          updateStatusText(status);
          startAndBind(playIntent);
          return;

        } else if (playMode == PlayMode.STREAM) {
          // Stream mode plays from the network; status shows PLAYING when the service is already
          // playing a local file for this URL, else STREAMING.
          playIntent = new Intent("com.belbedex.ghassanalshorbaji.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          playIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.TRACK_INDEX",trackIndex);
          playIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.PLAYER_TYPE", 2);

          seekPosition = getSeekProgress();
          playIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.SEEK_TO", seekPosition);
          cacheService.setProgress(item.url, seekPosition);

          CacheItem.CacheStatus status = ((audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingLocalFile()) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
          updateStatusText(status);
          startAndBind(playIntent);
          return;

        } else if (canDownload(item.url)) {
          // Make sure there is a URL to download
          String url = item.url;
          // Download mode; an empty URL or unavailable external storage stops here.
          if (url == null || url.length() <= 0) { return; }

          // Make sure external storage is available before trying to download
          if (!StorageUtils.isExternalStorageAvailable()) {
            Toast.makeText(this,R.string.error_external_storage_not_available,Toast.LENGTH_LONG).show();
            return;
          }

          // Saving the seek position first lets later playback resume from where the bar was.
          cacheService.setProgress(item.url,getSeekProgress());
          if (!cacheService.download(url,true)) {
            // A false return from the cache service means the download did not start, reported by
            // a toast.
            Toast.makeText(this,R.string.error_unable_to_start_download,Toast.LENGTH_LONG).show();
          }
        }

      } else {
        Toast.makeText(this,R.string.error_unable_to_access_cache,Toast.LENGTH_LONG).show();
      }
    }
  }

  // Starts the audio service with the given intent and binds to it if not yet connected
  private void startAndBind(Intent intent) {
    // Starting the service keeps it running after unbind. When not yet connected, the view refresh
    // happens later in onServiceConnected; when connected, it happens at once.
    startService(intent);
    if (!audioServiceConnected) {
      audioBindPending = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      return;
    }
    refreshPlaybackView();
  }

  private void pauseTrack() {
    // Pauses only when the service holds this playlist with the shown track current; the cache
    // status is marked PAUSED before the PAUSE intent is sent.
    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
      if (cacheService != null) {
        cacheService.setStatus(getCurrentUrl(),CacheItem.CacheStatus.PAUSED);
      }

      Intent pauseIntent = new Intent("com.belbedex.ghassanalshorbaji.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
      startService(pauseIntent);
    }
  }

  private void showTrack(int trackIndex) {
    String artist = "";

    // Returns without changes when there is no playlist or no item at the index, so trackIndex
    // only ever holds an index that had an item.
    if (playlist == null) { return; }

    AudioItem item = playlist.getItem(trackIndex);
    if (item == null) { return; }

    String time;

    this.trackIndex = trackIndex;

    String title = item.title;
    String description = item.description;
    artist = item.artist;
    String date = item.date;
    if (date != null && date.length() > 0) {
      // A parsable date becomes a relative span with minute resolution and abbreviated units; an
      // unparsable one is shown as stored.
      Date parsedDate = DateParser.parse(date);
      Date nowDate = new Date();
      if (parsedDate != null) {
        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),nowDate.getTime(),DateUtils.MINUTE_IN_MILLIS,DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
      } else {
        date = item.date;
      }
    }

    // Set the title
    TextView titleView = (TextView) findViewById(R.id.title_text);
    if (titleView != null) { titleView.setText(title); }

    // Set the index
    TextView trackCount = (TextView) findViewById(R.id.track_text);
    if (this.trackIndex == -1 || playlist == null) {
      if (trackCount != null) {
        trackCount.setVisibility(View.GONE);
      }
    } else {
      // Shown one-based: index 0 in a playlist of 12 gives x_of_y formatted with 1 and 12.
      String counter = getString(R.string.x_of_y,this.trackIndex + 1,playlist.size());
      if (trackCount != null) {
        trackCount.setText(counter);
        trackCount.setVisibility(View.VISIBLE);
      }
    }

    // Set the date
    TextView dateView = (TextView) findViewById(R.id.date_text);
    if (date != null && date.length() > 0) {
      if (dateView != null) {
        dateView.setText(date);
        dateView.setVisibility(View.VISIBLE);
      }
    } else {
      if (dateView != null) { dateView.setVisibility(View.GONE); }
    }

    // Set the description
    TextView descriptionView = (TextView) findViewById(R.id.description_text);
    if (descriptionView != null) {
      // A null description shows the no_description string; an empty one is shown as empty.
      descriptionView.setText(description == null ? getString(R.string.no_description) : description);
    }

    // Show the artist, if set
    boolean hasArtist = (artist != null && artist.length() > 0);
    // Heading, separator line and artist text are shown or hidden together.
    TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
    View artistSeparator = findViewById(R.id.artist_line);
    TextView artistView = (TextView) findViewById(R.id.artist_text);
    if (hasArtist) {
      if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
      if (artistSeparator != null) { artistSeparator.setVisibility(View.VISIBLE); }
      if (artistView != null) {
        artistView.setText(artist);
        artistView.setVisibility(View.VISIBLE);
      }
    } else {
      if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
      if (artistSeparator != null) { artistSeparator.setVisibility(View.GONE); }
      if (artistView != null) { artistView.setVisibility(View.GONE); }
    }

    // Set the status text
    refreshStatus(item.url);
    // The download bar stays visible only while the cache reports DOWNLOADING.
    CacheItem.CacheStatus status = getCacheStatus(item.url);
    if (status != CacheItem.CacheStatus.DOWNLOADING) {
      hideDownloadProgress();
    }

    // Set the progress from the cache, if set
    syncDownloadProgress(item.url);

    // Set the total time, if the duration is known
    if (item.duration > 0) {
      // item.duration is in seconds and the seek bar works in milliseconds: 95 seconds gives a max
      // of 95000. With no duration the bar keeps its previous max.
      time = TimeFormatter.formatSeconds(item.duration);
      setTotalTime(time);

      if (getSeekBar() != null) {
        seekBar.setMax(item.duration * 1000);
      }
    }

    // Menus and player state are refreshed last so they see the new trackIndex.
    updateGotoTrackItem();
    updateMenuItems();
    syncPlayerState();
    getActivityTitleForAnalytics();
    new StringBuilder("Podcast (").append(ActivityUtils.getActivityName(this, analyticsId)).append(")");
  }

  private void refreshPlaybackView() {
    boolean isCurrentTrack;

    // Always looked up again, since onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) { return; }
    if (audioService == null) { return; }

    // The service's values apply only when it holds this playlist with this track as its current
    // index.
    isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

    // While prepared on this track, max and position come from the player in milliseconds;
    // otherwise the bar shows the progress saved in the cache, or zero.
    if (audioService.isPrepared() && isCurrentTrack) {
      seekBar.setMax(audioService.getDuration());

      // Sync it to the current position
      int pos = audioService.getPosition();
      String currentTime;
      if (pos > 0) {
        seekBar.setProgress(pos);
        currentTime = TimeFormatter.formatMillis(pos);
      } else {
        seekBar.setProgress(0);
        currentTime = "0:00";
      }

      // Set the progress, if set
      setCurrentTime(currentTime);

      // Set the total time from the player
      int dur = audioService.getDuration();
      String time = (dur > 0 ? TimeFormatter.formatMillis(dur) : "0:00");
      setTotalTime(time);

      // Start the progress updater
      if (audioService.isPlaying()) {
        // Starts the once-a-second updater while playing.
        seekBar.postDelayed(progressUpdater,1000);
      }

    } else {
      AudioCacheService cacheService = this.cacheService;
      AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);
      // Set the progress from the cache
      if (cacheService != null && item != null) {
        // Set the progress, if set
        int progressInt = cacheService.getProgress(item.url);

        String currentTime;
        // A saved progress of 0 or less resets the bar and shows "0:00".
        if (progressInt > 0) {
          seekBar.setProgress(progressInt);
          currentTime = TimeFormatter.formatMillis(progressInt);
        } else {
          seekBar.setProgress(0);
          currentTime = "0:00";
        }

        setCurrentTime(currentTime);
      } else {
        seekBar.setProgress(0);
      }
    }

    // Seek and save the position when the user moves the seek bar
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser) {
        boolean isCurrentTrack;
        // Only user drags act, and only with a bound audio service: the service seeks only if this
        // is its current track, while the time label and the saved cache progress update either
        // way.
        if (fromUser) {
          if (audioService != null) {
            isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
            if (isCurrentTrack) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.formatMillis(progress));
            if (cacheService != null) {
              cacheService.setProgress(getCurrentUrl(),progress);
            }
          }
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) { }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) { }
    });

    // The pause button shows only while the service is playing this track.
    setPlayPauseVisibility(audioService.isPlaying() && isCurrentTrack);
  }

  private CacheItem.CacheStatus pickCacheStatus(String url,CacheItem.CacheStatus def) {
    // Prefers the cache's status unless it is NONE or the service is unbound. Example: playing a
    // downloaded file gives DOWNLOADED; a NONE status gives the default.
    CacheItem.CacheStatus status = (cacheService != null ? cacheService.getStatus(url) : CacheItem.CacheStatus.NONE);
    return (status != CacheItem.CacheStatus.NONE) ? status : def;
  }

  private void syncPlayerState() {
    // Maps the service's state onto the view, the same mapping the STATE_CHANGED broadcast uses.
    // The play/pause toggle follows isPlaying for any track.
    if (audioService == null) { return; }

    setPlayPauseVisibility(audioService.isPlaying());

    AudioService.PlaybackState playerState = audioService.getState();

    String url;
    CacheItem.CacheStatus status;
    CacheItem.CacheStatus defaultStatus;

    if (playerState == AudioService.PlaybackState.Playing) {
      refreshPlaybackView();
      startBlink();

      url = getCurrentUrl();
      defaultStatus = CacheItem.CacheStatus.PLAYING;
      status = pickCacheStatus(url,defaultStatus);
      updateStatusText(status);

    } else if (playerState == AudioService.PlaybackState.Paused) {
      // Paused stops the blinking and shows PAUSED whatever the cache says.
      stopBlink();
      status = CacheItem.CacheStatus.PAUSED;
      updateStatusText(status);

    } else if (playerState == AudioService.PlaybackState.Stopped) {
      // Stopped clears the bar; STOPPED as default status shows an empty status line.
      resetSeekBar();
      startBlink();

      url = getCurrentUrl();
      defaultStatus = CacheItem.CacheStatus.STOPPED;
      status = pickCacheStatus(url,defaultStatus);
      updateStatusText(status);

    } else if (playerState == AudioService.PlaybackState.Preparing) {
      startBlink();

      // Buffering is shown only for a remote item with no cached copy.
      if (playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
          if (item.isRemote()) {
            if (cacheService == null || !cacheService.isCached(item.url)) {
              setStatusMessage(getString(R.string.buffering));
            }
          }
        }
      }
    }
  }

  private void updateGotoTrackItem() {
    if (gotoCurrentTrackItem != null) {
      boolean visibility = gotoCurrentTrackItem.isVisible();
      // Differs from onPrepareOptionsMenu: uses isCurrentTrack, the playlist's own current index,
      // rather than the service's. The menu is invalidated only when visibility changes.
      boolean desiredVisibility = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());

      if (visibility != desiredVisibility) {
        gotoCurrentTrackItem.setVisible(desiredVisibility);
        supportInvalidateOptionsMenu();
      }
    }
  }

  private void updateMenuItems() {
    // Default refreshMenu to false
    boolean refreshMenu = false;

    // If cache service available and there is a playlist available, then process
    if (cacheService != null && playlist != null) {
      String url = getCurrentUrl();
      boolean isDownloadable;

      AudioItem item = playlist.getItem(trackIndex);
      isDownloadable = (item != null && item.isRemote() && !cacheService.isCached(url));

      if (downloadItem != null) {
        boolean visibility = downloadItem.isVisible();
        boolean desiredVisibility = (isDownloadable && canDownload(url));
        if (visibility != desiredVisibility) {
          downloadItem.setVisible(desiredVisibility);
          refreshMenu = true;
        }
      }
      if (cancelDownloadItem != null)  {
        boolean visibility = cancelDownloadItem.isVisible();
        // Cancel here follows only DOWNLOADING, while onPrepareOptionsMenu also counts QUEUED.
        boolean desiredVisibility = (isDownloadable && isDownloading(url));
        if (visibility != desiredVisibility) {
          cancelDownloadItem.setVisible(desiredVisibility);
          refreshMenu = true;
        }
      }
      if (deleteItem != null) {
        boolean visibility = deleteItem.isVisible();
        boolean desiredVisibility = (isDownloadable && cacheService.isCached(getCurrentUrl()));
        if (visibility != desiredVisibility) {
          deleteItem.setVisible(desiredVisibility);
          refreshMenu = true;
        }
      }

    } else {
      if (downloadItem != null) {
        if (downloadItem.isVisible()) {
          downloadItem.setVisible(false);
          refreshMenu = true;
        }
      }
      if (cancelDownloadItem != null) {
        if (cancelDownloadItem.isVisible()) {
          cancelDownloadItem.setVisible(false);
          refreshMenu = true;
        }
      }
      if (deleteItem != null) {
        if (deleteItem.isVisible()) {
          deleteItem.setVisible(false);
          refreshMenu = true;
        }
      }
    }

    // supportInvalidateOptionsMenu leads to onPrepareOptionsMenu, which recomputes the same items.
    if (refreshMenu) {
      supportInvalidateOptionsMenu();
    }
  }

  private void syncDownloadProgress(String url) {
    // Copies the playback position saved in the cache for url onto the seek bar and time label; a
    // position of 0 or less leaves both unchanged.
    if (cacheService != null) {
      int progressInt = cacheService.getProgress(url);
      if (progressInt > 0) {
        if (getSeekBar() != null) {
          seekBar.setProgress(progressInt);
          setCurrentTime(TimeFormatter.formatMillis(progressInt));
        }
      }
    }
  }

  private void hideDownloadProgress() {
    // Looks the bar up on first use and hides it.
    if (downloadProgress == null) { downloadProgress = (ProgressBar)findViewById(R.id.download_progress); }
    if (downloadProgress != null) { downloadProgress.setVisibility(View.GONE); }
  }

  private void refreshStatus(String url) {
    // Does nothing while the cache service is unbound, so the previous status stays.
    if (cacheService != null) {
      updateStatusText(cacheService.getStatus(url));
    }
  }

  private void resetSeekBar() {
    // Clears the bar and the current time label; the label is reset even when no bar is found.
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }

    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private String getCurrentUrl() {
    // Returns "" without a playlist or item. The receivers check for a non-empty URI before
    // comparing, so "" never matches a broadcast.
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        return item.url;
      }
    }
    return "";
  }

  /**
   * Looks the label up once and keeps it.
   */
  private void setCurrentTime(String currentTime) {
    if (currentTimeText == null) {
      currentTimeText = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(currentTime);
    }
  }

  private void setTotalTime(String totalTime) {
    if (totalTimeText == null) {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
      totalTimeText.setText(totalTime);
    }
  }

  private void setPlayPauseVisibility(boolean playing) {
    // Shows exactly one of play and pause, and points a tap on the buttons area at the opposite
    // action.
    if (playButton == null)  { playButton = (ImageButton) findViewById(R.id.play); }
    if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
    if (buttonsView == null) { buttonsView = findViewById(R.id.buttons); }

    if (buttonsView != null) {
      buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
    }
    if (playButton != null) {
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
  }

  private void setStatusMessage(String statusMessage) {
    // Free text, used for buffering, progress and error messages that have no status label.
    if (statusText == null) {
      statusText = (TextView)findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(statusMessage);
    }
  }

  private boolean canDownload(String url) {
    // Unbound means no download; a queued, downloading, downloaded or playing item also cannot be
    // downloaded again.
    if (cacheService == null) { return false; }
    CacheItem.CacheStatus status = cacheService.getStatus(url);
    return !(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING);
  }

  private CacheItem.CacheStatus getCacheStatus(String url) {
    // NONE stands for an unbound cache service, the same default pickCacheStatus uses.
    return cacheService != null ? cacheService.getStatus(url) : CacheItem.CacheStatus.NONE;
  }

  private boolean isDownloading(String url) {
    return cacheService != null && cacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING;
  }

  private boolean isQueuedOrDownloading(String url) {
    if (cacheService == null) { return false; }
    CacheItem.CacheStatus status = cacheService.getStatus(url);
    return(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
  }

  private boolean isPlaylistActive() {
    // True when the service holds this screen's playlist, whatever track it is on.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean isCurrentTrack() {
    // Compares with the playlist's own current index, not the service's currentTrackIndex.
    return playlist != null && (playlist.getCurrentIndex() == trackIndex);
  }

  private boolean isCurrentTrackPlaying() {
    // True whenever the service holds this playlist with the shown track as its current index,
    // whether playing, paused or stopped.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
  }

  private boolean isCurrentFile(String file) {
    // Null or empty names never match, so broadcasts without a file name are ignored.
    return file != null && file.length() > 0 && file.equals(getCurrentUrl());
  }

  private int getSeekProgress() {
    // Position in milliseconds, or 0 when there is no seek bar.
    return getSeekBar() != null ? seekBar.getProgress() : 0;
  }

  private void startBlink() {
    // Needs the current-time label to have been looked up already; otherwise it does nothing. The
    // label starts visible when blinking begins.
    if (blinkTimer != null && currentTimeText != null) {
      blinkTimer.start();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  private void stopBlink() {
    // Stops the timer without touching the label's visibility.
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
  }

  private void updateStatusText(CacheItem.CacheStatus status) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {

      // The stopped and ready states show no status text
      if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
        statusText.setText("");
      } else {
        statusText.setText(status.getLabel(this));
      }
    }
  }

  private void applyToolbarTint(int swatchTint) {
    // -1 takes the text color of the theme's toolbar style when that attribute resolves to a
    // non-zero resource id; otherwise the previous tintColor stays.
    if (swatchTint == -1) {
      int value = ThemeUtils.getThemeResourceId(this,R.attr.toolbar_theme);
      if (value != 0) {
        int tint = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this,value));
        tintColor = tint;
      }
    } else {
      tintColor = swatchTint;
    }

    ImageView playImageView = (ImageView) findViewById(R.id.play);
    if (playImageView != null) {
      // SRC_IN replaces the icon's colors with the tint while keeping its alpha shape.
      playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
    if (pauseImageView != null) {
      pauseImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    // The same tint goes to five labels: current time, status, total time, track counter and date.
    TextView textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }
    textView = (TextView) findViewById(R.id.status_text);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }
    textView = (TextView) findViewById(R.id.track_text);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }
    textView = (TextView) findViewById(R.id.date_text);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }
  }

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,IBinder service) {
      // The binder holds a reference to the service; if it yields null, the connection is ignored
      // and the screen stays unconnected.
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService) binder.serviceRef.get();
      if (audioService == null) { return; }

      audioServiceConnected = true;

      refreshPlaybackView();
      if (playlist != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service takes this playlist; the same playlist is adopted from the service so
        // both share one instance; a different one is replaced only when its playback is not
        // preparing, playing or paused.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;

        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;

        } else {
          // Replace the current service playlist unless its playback is active
          if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
              servicePlaylist.playbackState != AudioService.PlaybackState.Playing   &&
              servicePlaylist.playbackState != AudioService.PlaybackState.Paused   ) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
        }

        // Rebuilds the menu so the go-to-track entry reflects the new service.
        supportInvalidateOptionsMenu();

        if (audioService != null) {
          // If this track is the paused current item of the service, update the blink state
          if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
            // When the shown track is the paused current item, the blinking stops.
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
              stopBlink();
            }
          }
        }

      } else {
        // Without a playlist of its own, the screen adopts the service's playlist only for player
        // type 2 and when this class owns it or its name contains the playlist's key, then shows
        // its current track.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
          String thisClassName = getClass().getName();
          if (thisClassName.equals(servicePlaylist.ownerClassName) || thisClassName.contains(servicePlaylist.classNameKey)) {
            playlist = servicePlaylist;
            showTrack(playlist.getCurrentIndex());
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Clears the service so helpers treat it as missing until a new connection arrives.
      audioServiceConnected = false;
      audioService = null;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;

      // cacheBound is set even if the reference yields null, so onStart will not bind again.
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;

      if (cacheService != null) {
        // Selects the shared cache file and merges in this podcast's file before any status
        // lookup.
        cacheService.selectCache("audio_cache.dat");
        cacheService.mergeCache("Podcast_1580206522_110085d19a_cache.dat");

        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            refreshStatus(item.url);

            // Don't sync the progress if this track is the service's current track
            boolean isPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
            // The cached progress is skipped for the service's current track, where the live
            // player position is more recent.
            if (!isPlaying) {
              syncDownloadProgress(item.url);
            }
          }
          updateMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Cleared so cache lookups return defaults until rebound.
      cacheBound = false;
      cacheService = null;
    }
  };

  /**
   * Each tick applies blinkVisible and then flips it, so the current-time label alternates between
   * visible and invisible.
   */
  private BlinkScheduler blinkTimer = new BlinkScheduler(new Runnable() {
    @Override
    public void run() {
      if (currentTimeText != null) {
        if (blinkVisible) {
          currentTimeText.setVisibility(View.VISIBLE);
        } else {
          currentTimeText.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible; // invert the visibility
      }
    }
  });

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,Intent intent) {
      // All handlers run on the main thread, since local broadcasts are delivered there.
      String action = intent.getAction();
      if ("com.belbedex.ghassanalshorbaji.broadcast.STATE_CHANGED".equals(action)) {
        // A message from the service, indicating a change in state
        String serviceState = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.STATE");

        int playerType          = intent.getIntExtra("com.belbedex.ghassanalshorbaji.extra.PLAYER_TYPE",0);
        AudioItem item          = intent.getParcelableExtra("com.belbedex.ghassanalshorbaji.extra.CURRENT_ITEM");

        // Only process the state change if it is for this playlist's current item
        boolean foreignPlayer = (playerType != 2);
        // Acts only for player type 2 and when the broadcast item is this playlist's current item
        // and also the shown track; any other state change resets the bar, shows the play button
        // and blinks.
        if (!foreignPlayer && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameItem(playlist.getCurrentItem())) {

          // The STATE extra must name a PlaybackState constant exactly; valueOf throws on any
          // other string or on null.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(serviceState);

          setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);

          String url;
          CacheItem.CacheStatus status;
          CacheItem.CacheStatus defaultStatus;

          if (state == AudioService.PlaybackState.Playing) {
            refreshPlaybackView();
            startBlink();

            url = getCurrentUrl();
            defaultStatus = CacheItem.CacheStatus.PLAYING;
            status = pickCacheStatus(url, defaultStatus);
            updateStatusText(status);

          } else if (state == AudioService.PlaybackState.Paused) {
            stopBlink();
            status = CacheItem.CacheStatus.PAUSED;
            updateStatusText(status);

          } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlink();

            url = getCurrentUrl();
            defaultStatus = CacheItem.CacheStatus.STOPPED;
            status = pickCacheStatus(url, defaultStatus);
            updateStatusText(status);

          } else if (state == AudioService.PlaybackState.Preparing) {
            startBlink();

            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(trackIndex);
              if (audioItem != null) {
                if (audioItem.isRemote()) {
                  if (cacheService == null || !cacheService.isCached(audioItem.url)) {
                    setStatusMessage(getString(R.string.buffering));
                  }
                }
              }
            }
          }

          // Handle the case where the track is currently being played and is showing in the UI.
          AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(serviceState);
          // A Playing state may make the go-to-track entry appear or disappear.
          if (playerState == AudioService.PlaybackState.Playing) {
            updateGotoTrackItem();
          }

        } else {
          resetSeekBar();
          setPlayPauseVisibility(false);
          startBlink();
        }

      } else if ("com.belbedex.ghassanalshorbaji.broadcast.POSITION_CHANGED".equals(action)) {
        // Positions for other files are ignored; a match moves the bar, updates the label and
        // stores the position in the cache.
        String file         = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FILE");

        if (isCurrentFile(file)) {
          int seekPosition    = intent.getIntExtra("com.belbedex.ghassanalshorbaji.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.formatMillis(seekPosition));
          }
          if (cacheService != null) {
            cacheService.setProgress(file, seekPosition);
          }
        }

      } else if ("com.belbedex.ghassanalshorbaji.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Nothing to update for now-playing text changes

      } else if ("com.belbedex.ghassanalshorbaji.broadcast.TRACK_CHANGED".equals(action)) {
        int trackIndex = intent.getIntExtra("com.belbedex.ghassanalshorbaji.extra.TRACK_INDEX",-1);
        // A track change re-renders the screen only when the index differs from the shown one and
        // the service plays this screen's playlist. Episodes therefore follow the service as it
        // moves through the playlist.
        if (trackIndex != Podcast_1580206522_110085d19a_Episode.this.trackIndex && isPlaylistActive()) {
          showTrack(trackIndex);
        }

      } else if ("com.belbedex.ghassanalshorbaji.broadcast.ERROR".equals(action)) {
        // Shows the error status only while the audio service is bound.
        if (audioService != null) {
          updateStatusText(CacheItem.CacheStatus.ERROR);
        }

      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,Intent intent) {
      String action = intent.getAction();

      // Refreshes menus when either of the two cache files used here finishes loading.
      if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FILENAME");
        if (filename != null) {
          if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1580206522_110085d19a_cache.dat")) {
            updateMenuItems();
          }
        }

      } else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        // All following branches act only when the broadcast URI equals the shown episode's URL.
        String fromUri = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentUrl())) {
            updateMenuItems();
          }
        }

      } else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.belbedex.ghassanalshorbaji.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        // A finished download and an already-cached file are handled the same way.
        String fromUri = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentUrl())) {
            hideDownloadProgress();
            updateMenuItems();
            updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

            // Save the downloaded status, with the player position if available
            if (cacheService != null && playlist != null) {

              // With the audio service bound, its current position is stored together with
              // DOWNLOADED; otherwise only the status changes.
              int progress = -1;
              if (audioService != null) {
                progress = audioService.getPosition();
              }

              if (progress != -1) {
                cacheService.setProgress(fromUri,progress,CacheItem.CacheStatus.DOWNLOADED);
              } else {
                cacheService.setStatus(fromUri,CacheItem.CacheStatus.DOWNLOADED);
              }
            }
          }
        }

      } else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentUrl())) {
            // The deleted notice stays for 4500 ms; the posted task then shows PLAYING or PAUSED
            // from the service, or the cache status, and refreshes the menus.
            setStatusMessage(context.getString(R.string.status_deleted));

            // Restore the regular status text after a delay
            if (handler != null) {
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  if (audioService != null) {
                    if (audioService.isPlaying()) {
                      updateStatusText(CacheItem.CacheStatus.PLAYING);
                    } else if (audioService.isPaused()) {
                      updateStatusText(CacheItem.CacheStatus.PAUSED);
                    } else {
                      if (cacheService != null) {
                        updateStatusText(cacheService.getStatus(getCurrentUrl()));
                      }
                    }

                  } else {
                    if (cacheService != null) {
                      updateStatusText(cacheService.getStatus(getCurrentUrl()));
                    }
                  }
                  updateMenuItems();
                }
              }, 4500);
            }
            Toast.makeText(Podcast_1580206522_110085d19a_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        }

      } else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentUrl())) {
            // Shows CANCELLED and refreshes the menus for the shown episode.
            updateStatusText(CacheItem.CacheStatus.CANCELLED);
            updateMenuItems();
          }
        }

      } else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentUrl())) {
            // A non-empty error message is shown inside the error_message string; without one the
            // generic ERROR label is used.
            String errorMessage = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
              setStatusMessage(context.getString(R.string.error_message,errorMessage));
            } else {
              updateStatusText(CacheItem.CacheStatus.ERROR);
            }
            updateMenuItems();
          }
        }

      } else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String file = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FILE");
        if (file != null && file.length() > 0 && file.equals(getCurrentUrl())) {
          // The STATUS extra must name a CacheStatus constant exactly, or valueOf throws.
          String status = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.STATUS");
          if (status != null) {
            CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
            updateStatusText(cacheStatus);
            updateMenuItems();
          }
        }
      }
    }
  }

  /**
   * Adds an entry only when its id is not in the menu yet, so no entry appears twice; all entries
   * use group 0 and order 0.
   */
  private static void addMenuItemIfMissing(ContextMenu menu,int itemId,int itemNameStringId) {
    MenuItem item = menu.findItem(itemId);
    if (item == null) {
      menu.add(0,itemId,0,itemNameStringId);
    }
  }

  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,Intent intent) {
      String action = intent.getAction();

      if ("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentUrl())) {
            // Byte counts; a total of 0 means the size is unknown.
            long progress = intent.getLongExtra("com.belbedex.ghassanalshorbaji.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("com.belbedex.ghassanalshorbaji.extra.TOTAL_BYTES", 0);

            // With a known total, the status shows progress of total and the bar uses converted
            // units; it hides once progress reaches the total, for example 1000 of 1000.
            if (total > 0) {
              String message = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
              setStatusMessage(message);

              // Update the progress bar
              int progressKB = TimeFormatter.toProgressUnits(progress);
              int totalKB = TimeFormatter.toProgressUnits(total);
              if (downloadProgress == null) {
                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
              }
              if (downloadProgress != null) {
                downloadProgress.setMax(totalKB);
                downloadProgress.setProgress(progressKB);
                downloadProgress.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
              }
            } else {
              // Unknown total: only the downloaded amount is shown and the bar is left as it is.
              String message = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
              setStatusMessage(message);
            }

            updateMenuItems();
          }
        }


      } else if ("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentUrl())) {
            // Cancelled or failed downloads hide the bar and refresh the menus.
            updateStatusText(CacheItem.CacheStatus.CANCELLED);
            hideDownloadProgress();
            updateMenuItems();
          }
        }

      } else if ("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentUrl())) {
            // Error text from the downloader is shown when present; otherwise the ERROR status
            // label.
            String errorMessage = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.ERROR_MESSAGE");

            if (errorMessage != null && errorMessage.length() > 0) {
              setStatusMessage(context.getString(R.string.error_message,errorMessage));
            } else {
              updateStatusText(CacheItem.CacheStatus.ERROR);
            }
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      }
    }
  }

}
