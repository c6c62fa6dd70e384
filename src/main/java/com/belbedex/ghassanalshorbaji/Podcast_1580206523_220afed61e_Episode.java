/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and cache
 * state. onStart binds to the audio playback service and the audio cache service and registers
 * three local broadcast receivers. onStop unbinds the services and unregisters the receivers.
 * trackIndex selects the shown item in playlist, and getCurrentFileUrl turns it into the url that
 * nearly every broadcast, cache lookup and menu action is checked against, so events about other
 * files are ignored. User actions from the play and pause buttons, the context menu and the
 * options menu either call the bound services directly or, when the cache service isn't bound,
 * send start-service intents instead. Playback position flows from the audio service into the seek
 * bar and is written back to the cache service, so it can be restored the next time the episode is
 * shown.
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
 * Episode detail activity.
 */
public class Podcast_1580206523_220afed61e_Episode extends AndromoActivity {

    /**
     * Receives cache-service broadcasts and refreshes the status line, download progress and menu
     * visibility. Most branches react only to events whose url equals the shown episode's url.
     * LOADED is the exception: it matches on the two cache file names that cacheConnection selects
     * and merges. No branch starts or stops playback.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED carries a cache file name rather than an episode url; both accepted names are
            // the ones passed to selectCache and mergeCache, so menu items that depend on isCached
            // are recomputed after either file loads.
            if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast_1580206523_220afed61e_cache.dat")) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
                // An empty url is rejected here so it can't match the empty string that
                // getCurrentFileUrl returns when no item is shown.
                if ((url != null) && (url.length() > 0)) {
                    if (url.equals(getCurrentFileUrl())) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.belbedex.ghassanalshorbaji.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is hidden,
                // the status becomes DOWNLOADED, and the cache entry is updated, together with the
                // player's position when an audio service is bound.
                String url = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (url.equals(getCurrentFileUrl())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        if (cacheService != null) {
                            if (playlist != null) {
                                // position stays -1 when no audio service is bound, and then only
                                // the status is written to the cache entry.
                                int position = -1;
                                if (audioService != null) {
                                    position = audioService.getPosition();
                                }
                                if (position != -1) {
                                    cacheService.setProgress(url, position, CacheItem.CacheStatus.DOWNLOADED);
                                }
                                else {
                                    cacheService.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (url.equals(getCurrentFileUrl())) {
                        // The deleted message stays up for 4500 ms, then the runnable puts back a
                        // status derived from the player state or, failing that, from the cache
                        // status.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // audioService and cacheService are read when the runnable
                                    // runs, not when it is posted, because onStop may have unbound
                                    // the services and set these fields to null during the delay.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else if (cacheService != null) {
                                            setStatusText(cacheService.getStatus(getCurrentFileUrl()));
                                        }
                                    }
                                    else if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentFileUrl()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast_1580206523_220afed61e_Episode.this,
                                       context.getString(R.string.downloaded_file_deleted),
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (url.equals(getCurrentFileUrl())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (url.equals(getCurrentFileUrl())) {
                        // A message supplied by the service is preferred and wrapped in
                        // R.string.error_message; without one the generic ERROR label is shown.
                        String errorMessage = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names its file in the FILE extra rather than FROM_URI, but it is
                // still compared with the current episode url.
                String filename = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FILE");
                if ((filename != null) && (filename.length() > 0)) {
                    if (filename.equals(getCurrentFileUrl())) {
                        String status = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.STATUS");
                        if (status != null) {
                            // The status extra carries an enum constant name; valueOf throws
                            // IllegalArgumentException for a name that matches no constant.
                            CacheItem.CacheStatus cs = CacheItem.CacheStatus.valueOf(status);
                            setStatusText(cs);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives playback broadcasts from the audio service. STATE_CHANGED updates the controls only
     * when the event comes from player type 2, this screen's playlist points at the shown track,
     * and the broadcast item matches the playlist's current item. Any other STATE_CHANGED event
     * resets the controls to the idle look. POSITION_CHANGED and TRACK_CHANGED keep the seek bar
     * and the shown track in step with the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belbedex.ghassanalshorbaji.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.STATE");
                // Player type 2 is the value this screen writes into the service and into its play
                // intents. A broadcast without the extra defaults to 0, so it falls into the reset
                // branch.
                int playerType = intent.getIntExtra("com.belbedex.ghassanalshorbaji.extra.PLAYER_TYPE", 0);
                AudioItem ai = (AudioItem) intent.getParcelableExtra("com.belbedex.ghassanalshorbaji.extra.CURRENT_ITEM");
                if ((playerType == 2)
                    && (playlist != null) && (ai != null) && (playlist.getCurrentIndex() == trackIndex)
                        && ai.isSameItem(playlist.getCurrentItem())) {
                    // The pause button is shown only for Playing; every other state shows the play
                    // button.
                    setPlayPauseVisibility(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // setupSeekBar reads duration and position from the service and schedules
                        // progressUpdater, which keeps rescheduling itself every second while
                        // playback continues.
                        setupSeekBar();
                        startBlinking();

                        // A cache status other than NONE wins over PLAYING; for example, a file
                        // that is still DOWNLOADING shows that label instead.
                        CacheItem.CacheStatus cs = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING);
                        setStatusText(cs);
                    }
                    else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
                        // Stopped puts the seek bar back to 0 and the time text to 0:00 before the
                        // status is chosen.
                        resetProgress();
                        startBlinking();

                        CacheItem.CacheStatus cs = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED);
                        setStatusText(cs);
                    }
                    else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
                        startBlinking();

                        // Buffering is shown only for a remote item that isn't cached, or when the
                        // cache service is unbound. Local and cached items keep their previous
                        // text while preparing.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if ((item != null) && (item.isRemote())) {
                                if ((cacheService == null) || (!cacheService.isCached(item.url))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // The go-to-current-track menu item is refreshed only when playback starts.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
                else {
                    // Reached when another player, another track or another item owns playback, so
                    // this screen shows the play button, zero progress and a running blinker.
                    resetProgress();
                    setPlayPauseVisibility(false);
                    startBlinking();
                }
            }
            else if ("com.belbedex.ghassanalshorbaji.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FILE");
                // Positions for other files are ignored. The position is in milliseconds, the same
                // unit as the seek bar.
                if (isCurrentFile(filename)) {
                    int seekPosition = intent.getIntExtra("com.belbedex.ghassanalshorbaji.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (cacheService != null) {
                        // Each reported position is also stored in the cache, so restoreProgress
                        // can put the seek bar back there after the screen is reopened.
                        cacheService.setProgress(filename, seekPosition);
                    }
                }
            }
            else if ("com.belbedex.ghassanalshorbaji.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.belbedex.ghassanalshorbaji.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.belbedex.ghassanalshorbaji.extra.TRACK_INDEX", -1);
                // A track change from the service switches this screen to the new track when the
                // service plays this screen's playlist. The same index as the one already shown is
                // ignored.
                if (newTrackIndex != trackIndex && isServicePlayingPlaylist()) {
                    showTrack(newTrackIndex);
                }
            }
            else if ("com.belbedex.ghassanalshorbaji.broadcast.ERROR".equals(action)) {
                // The error label is shown only while an audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Receives downloader broadcasts for the shown episode's url and keeps the progress bar,
     * status text and menu items in step with the download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (url.equals(getCurrentFileUrl())) {
                        // Both byte counts default to 0 when their extras are missing, which sends
                        // the event to the bytes-only branch.
                        long progress = intent.getLongExtra("com.belbedex.ghassanalshorbaji.extra.PROGRESS_BYTES", 0);
                        long progressTotal = intent.getLongExtra("com.belbedex.ghassanalshorbaji.extra.TOTAL_BYTES", 0);
                        if (progressTotal > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progress, progressTotal, context.getString(R.string.downloading_x_of_y_bytesize)));

                            // Both counts go through toProgressUnits so that long byte counts
                            // become the int values ProgressBar needs. Because both use the same
                            // conversion, a finished download gives i equal to max and the bar is
                            // hidden.
                            int i = TimeFormatter.toProgressUnits(progress);
                            int max = TimeFormatter.toProgressUnits(progressTotal);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(i);
                                boolean maxReached = (i >= max);
                                downloadProgress.setVisibility(maxReached ? View.GONE : View.VISIBLE);
                            }
                        }
                        else {
                            // With an unknown total, only the byte count so far is shown and the
                            // progress bar is left untouched.
                            setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (url.equals(getCurrentFileUrl())) {
                        // A cancelled download shows CANCELLED, hides the bar and refreshes the
                        // menu; an error below does the same with an error text.
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if ("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (url.equals(getCurrentFileUrl())) {
                        String errorMessage = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Starts as STREAM and is replaced by the user's preference in onStart. It decides what the
     * play button and the PLAY context item do with a remote file that isn't cached.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity; here it
     * only delays the status restore after a deletion.
     */
    private final Handler handler = new Handler();

    /**
     * -1 means not yet resolved; onCreate looks it up once.
     */
    int analyticsId = -1;
    /**
     * Index into playlist of the shown episode, or -1 before any episode is shown. It is saved
     * under the key Track and read back in onCreate.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled = false;

    /**
     * This may be replaced by the service's own Playlist object when both describe the same
     * playlist, so that the current index read here is the one the service moves.
     */
    private Playlist playlist;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or onStop.
     * audioServiceBound becomes true only after a usable service arrives. serviceBindRequested
     * marks a bind that is in flight, so onStart and startAndBindService don't bind twice.
     */
    private AudioService audioService;
    private boolean audioServiceBound;
    private boolean serviceBindRequested;

    /**
     * Same pattern as the audio service fields: the bound flag is set on connection, the requested
     * flag when bindService is called, and onStop clears all three.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    // toggles the current time display while playback is paused or stopped
    private BlinkScheduler blinker = new BlinkScheduler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Each run flips the flag, so successive runs alternate the current-time text
                // between visible and invisible.
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    private boolean timeBlinkVisible;

    /**
     * View references are looked up lazily on first use. onStop clears statusText and seekBar so
     * that lookups after a restart find the current views.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;

    /**
     * Looked up lazily by the downloader receiver and by hideDownloadProgress.
     */
    private ProgressBar downloadProgress;

    /**
     * Each receiver is non-null only while it is registered, from onStart to onStop. The broadcast
     * manager is the app-local one obtained in onCreate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Toolbar swatch color, set only when the swatch isn't -1, and used as the background of the
     * controls and the episode header.
     */
    private int toolbarColor;
    /**
     * Initial tint used until applyTint sets a color from the toolbar swatch or the theme.
     */
    private int tintColor = -536870913;


    /**
     * One checker is shared by every instance, because the field is static.
     */
    private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();


    /**
     * Pauses through pausePlayback, which does nothing unless the service is on this playlist and
     * track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Plays with the play mode in effect at click time, not the one in effect when the listener
     * was created.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            playInMode(playMode);
            String title = getActivityTitleForAnalytics();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Context menu item ids. addMenuItem adds them, and onContextItemSelected switches on them;
     * any other id goes to the superclass.
     */
    private static final int CTX_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CTX_MENU_DOWNLOAD = 12;
    private static final int CTX_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CTX_MENU_STREAM = 14;
    private static final int CTX_MENU_PLAY = 15;
    private static final int CTX_MENU_PAUSE = 16;
    private static final int CTX_MENU_STOP = 17;
    private static final int CTX_MENU_REWIND = 18;
    private static final int CTX_MENU_DELETE = 19;

    /**
     * Finds the seek bar once and caches it; returns null while the layout has no seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache service's status for the file unless it is NONE or the service is unbound,
     * in which case the caller's fallback is returned. For example, DOWNLOADED in the cache with
     * fallback PLAYING returns DOWNLOADED, while NONE returns PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String filename, CacheItem.CacheStatus cacheStatus) {
        CacheItem.CacheStatus cs = ((cacheService != null) ? cacheService.getStatus(filename) : CacheItem.CacheStatus.NONE);
        if (cs != CacheItem.CacheStatus.NONE) {
            // give priority to the cache service's item status
            return cs;
        }
        return cacheStatus;
    }

    /**
     * A color of -1 asks for the toolbar theme's text color. If the theme attribute can't be
     * resolved, tintColor keeps its previous value. The result is applied to the play and pause
     * icons and to the time, status, track and date texts.
     */
    private void applyTint(int color) {
        if (color == -1) {
            int baseTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (baseTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, baseTheme));
                tintColor = color;
            }
        }
        else {
            tintColor = color;
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN paints the tint only where the icon has pixels, keeping the icon's shape and
            // transparency.
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        // headers
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * The service is started before binding so that it keeps running after the activity unbinds.
     * When it is already bound, onServiceConnected won't fire again, so the seek bar is set up
     * right away instead.
     */
    private void startAndBindService(Intent serviceIntent) {
        startService(serviceIntent);
        if (!audioServiceBound) {
            serviceBindRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar();
        }
    }

    /**
     * Skips ids that are already present, so rebuilding the menu never duplicates an entry. Items
     * go into group 0 with order 0, which keeps them in the order they are added.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, stringId);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other status shows its label.
     */
    private void setStatusText(CacheItem.CacheStatus cacheStatus) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((cacheStatus != CacheItem.CacheStatus.STOPPED) && (cacheStatus != CacheItem.CacheStatus.READY)) {
                statusText.setText(cacheStatus.getLabel(this));
            }
            else {
                statusText.setText("");
            }
        }
    }

    /**
     * On connection this reconciles the activity's playlist with the one the service holds, then
     * refreshes the seek bar and the menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;

            // The binder's reference can yield null, and in that case the connection is ignored
            // and not marked bound.
            audioService = (AudioService)serviceBinder.serviceRef.get();
            if (audioService == null) {
                return;
            }

            audioServiceBound = true;
            setupSeekBar();

            // When this screen has a playlist, it takes over the service's Playlist object if both
            // describe the same playlist. Otherwise it installs its own playlist with player type
            // 2, but only if the service is empty or is not preparing, playing or paused.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    }
                    else {
                        // only replace the service's playlist if it isn't already playing one
                        if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing)
                                && (servicePlaylist.playbackState != AudioService.PlaybackState.Playing)
                                && (servicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so the go-to-current-track item reflects the service's
                // playlist.
                supportInvalidateOptionsMenu();

                // If the service is paused on this track, the blinker is stopped to match the
                // paused look set by the receiver.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)
                        && (audioService.state == AudioService.PlaybackState.Paused)) {
                    AudioItem ai = playlist.getCurrentItem();
                    if ((ai != null) && ai.isSameItem(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            }
            else {
                // Without a playlist of its own, the screen adopts the service's playlist when the
                // service is player type 2 and the owner class name matches this class exactly or
                // contains the playlist's class key. It then shows the service's current track.
                Playlist servicePlaylist = audioService.getPlaylist();

                // check to see if there's already music playing
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
                    if (audioService.getPlayerType() == 2) {
                        String cn = Podcast_1580206523_220afed61e_Episode.this.getClass().getName();
                        if (cn.equals(servicePlaylist.ownerClassName) || cn.contains(servicePlaylist.classNameKey)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Called when the service process goes away unexpectedly. The bind request stays
            // recorded, so onStart won't bind again until onStop unbinds.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * On connection this selects audio_cache.dat as the active cache and merges this podcast's
     * cache file into it. It then shows the current item's cache status and saved position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            if (cacheService != null) {
                cacheService.selectCache("audio_cache.dat");
                cacheService.mergeCache("Podcast_1580206523_220afed61e_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.url);

                        // restore the last saved play position
                        boolean restoreSavedPosition = true;
                        if (audioService != null) {
                            if ((playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (audioService.currentTrackIndex == trackIndex)) {
                                // the audio service is already playing this file;
                                // the last position can be obtained from the audio service
                                restoreSavedPosition = false;
                            }
                        }

                        if (restoreSavedPosition) {
                            restoreProgress(item.url);
                        }
                    }
                    // The menu is refreshed whenever a playlist exists, even if trackIndex matches
                    // no item.
                    updateMenuItems();
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * False while the cache service is unbound. Otherwise it is true for any status other than
     * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, such as CANCELLED or ERROR.
     */
    private boolean canDownload(String filename) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getStatus(filename);
        return (status != CacheItem.CacheStatus.QUEUED)
                    && (status != CacheItem.CacheStatus.DOWNLOADING)
                    && (status != CacheItem.CacheStatus.DOWNLOADED)
                    && (status != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Renders the episode at trackIndex and makes it the shown track. With no playlist or no item
     * at that index it returns early and leaves trackIndex unchanged. It ends by refreshing cache
     * status, saved progress, duration, menus and playback controls.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }

        final AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        this.trackIndex = trackIndex;

        String title = audioItem.title;
        String description = audioItem.description;

        String artist = audioItem.artist == null ? "" : audioItem.artist;

        String pubDateString = "";
        if ((audioItem.date != null) && (audioItem.date.length() > 0)) {
            // A parseable date is shown relative to now at minute resolution with abbreviated
            // units; an unparseable date is shown as its raw text.
            Date d = DateParser.parse(audioItem.date);
            Date now = new Date();
            if (d != null) {
                pubDateString = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else {
                pubDateString = audioItem.date;
            }
        }


        TextView textView = (TextView)findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }

        // Track number
        textView = (TextView)findViewById(R.id.track_text);
        if ((this.trackIndex != -1) && (playlist != null)) {
            String s;

            // The shown index is one-based, so index 0 of a 12-item playlist reads as 1 of 12.
            s = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(s);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else if (textView != null) {
            textView.setVisibility(View.GONE);
        }

        // Publish date
        textView = (TextView)findViewById(R.id.date_text);
        if ((pubDateString != null) && (pubDateString.length() > 0)) {
            if (textView != null) {
                textView.setText(pubDateString);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else if (textView != null) {
            textView.setVisibility(View.GONE);
        }


        // Description
        textView = (TextView)findViewById(R.id.description_text);
        if (textView != null) {
            if (description == null) {
                description = getString(R.string.no_description);
            }
            textView.setText(description);
        }

        // Artist
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = (View)findViewById(R.id.artist_line);
        textView = (TextView)findViewById(R.id.artist_text);

        // Without an artist, the artist heading, line and text are hidden.
        if (artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(artist);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }


        updateCacheStatus(audioItem.url);
        // The progress bar is left visible only while this file is downloading. The next PROGRESS
        // broadcast for this url shows it again if needed.
        if (this.getCacheStatus(audioItem.url) != CacheItem.CacheStatus.DOWNLOADING) {
            // hide the download progress indicator; another file can be downloading
            // but it might have already finished by now so it's irrelevant
            hideDownloadProgress();
        }

        // A saved position greater than 0 moves the seek bar; otherwise the seek bar keeps its
        // previous value.
        restoreProgress(audioItem.url);

        // The item's duration is in seconds and the seek bar works in milliseconds, so 90 seconds
        // becomes a max of 90000. A duration of 0 or less leaves the previous max and total text.
        int duration = audioItem.duration;
        if (duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(duration));

            if (getSeekBar() != null) {
                seekBar.setMax(duration * 1000);
            }
        }

        updateGotoTrackItem();
        updateMenuItems();
        // The controls are synced last, so a bound service's live state overrides the saved
        // progress restored above.
        syncPlaybackState();

        String screenName = getActivityTitleForAnalytics();
        StringBuilder sb = new StringBuilder();
        sb.append("Podcast");
        sb.append(" (");
        sb.append(ActivityUtils.getActivityName(this, analyticsId));
        sb.append(")");
    }

    /**
     * True whenever the service holds the same playlist, whatever its playback state and whichever
     * track it is on.
     */
    private boolean isServicePlayingPlaylist() {
        return ((audioService != null)
                        && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    private boolean isDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }
        return (cacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Compares against the playlist's current index, which is the service's index when
     * onServiceConnected has adopted the service's Playlist object.
     */
    private boolean isCurrentTrack() {
        return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
    }

    /**
     * Used for the cancel items, which also cover downloads still waiting in the queue.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getStatus(filename);
        return ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING));
    }

    /**
     * True when the service holds this playlist and sits on the shown track, even if it is paused
     * or stopped. Callers test isPlaying or isPaused separately.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null)
                && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
                && (audioService.currentTrackIndex == trackIndex);
    }

    private boolean isCurrentFile(String filename) {
        // use the active track's filename
        return (filename != null) && (filename.length() > 0) && filename.equals(getCurrentFileUrl());
    }

    /**
     * Returns NONE while the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheStatus(String filename) {
        CacheItem.CacheStatus status;
        if (cacheService == null) {
            status = CacheItem.CacheStatus.NONE;
        }
        else {
            status = cacheService.getStatus(filename);
        }
        return status;
    }

    /**
     * Pauses the playback of the currently active episode.
     */
    private void pausePlayback() {
        // Only acts when the service is on this playlist and this track. The cache entry is marked
        // PAUSED before the PAUSE intent is sent to the service.
        if ((audioService != null) && (playlist != null)) {
            boolean pauseCurrentTrack = ((playlist.isSamePlaylist(audioService.getPlaylist()))
                                            && (audioService.currentTrackIndex == trackIndex));
            if (pauseCurrentTrack) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
                }
                Intent svc = new Intent("com.belbedex.ghassanalshorbaji.audio.action.PAUSE", null,
                                        getApplicationContext(), AudioService.class);
                startService(svc);
            }
        }
    }

    /**
     * Returns the position to seek to when playback begins.
     */
    private int getSeekPosition() {
        // Returns the seek bar position in milliseconds, or 0 when the layout has no seek bar.
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    /**
     * Writes raw text to the status line, unlike setStatusText, which maps a cache status to its
     * label.
     */
    private void setStatusMessage(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFileUrl() {
        String url = "";
        if (playlist != null) {
            AudioItem ai = playlist.getItem(trackIndex);
            if (ai != null) {
                url = ai.url;
            }
        }
        return url;
    }

    /**
     * Does nothing while the cache service is unbound, leaving the current status text in place.
     */
    private void updateCacheStatus(String fileName) {
        if (cacheService != null) {
            CacheItem.CacheStatus cs = cacheService.getStatus(fileName);
            setStatusText(cs);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a saved position greater than 0 moves the seek bar and the time text.
     */
    private void restoreProgress(String fileName) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(fileName);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    /**
     * The item is shown when the service plays this playlist on a track other than the shown one.
     * The menu is invalidated only when the visibility actually changes.
     */
    private void updateGotoTrackItem() {
        // set menu item visibility
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean show = ((audioService != null)
                            && (trackIndex != -1))
                            && isServicePlayingPlaylist()
                            && (!isCurrentTrack());
            if (isVisible != show) {
                gotoCurrentTrackItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    /**
     * Captured in onCreateOptionsMenu; they stay null until the menu has been created, and every
     * user checks for that.
     */
    private MenuItem gotoCurrentTrackItem;

    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Download is shown for a remote, uncached file that canDownload allows. Cancel is shown only
     * while it is DOWNLOADING. Delete is shown once it is cached. Without a cache service or
     * playlist all three are hidden. The menu is invalidated at most once, and only when something
     * changed.
     */
    private void updateMenuItems() {
        boolean refreshMenu = false;

        if ((cacheService != null) && (playlist != null)) {
            String currentFileUrl = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null) && item.isRemote() && (!cacheService.isCached(currentFileUrl));

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean show = isDownloadable && canDownload(currentFileUrl);
                if (isVisible != show) {
                    downloadItem.setVisible(show);
                    refreshMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean show = isDownloadable && isDownloading(currentFileUrl);
                if (isVisible != show) {
                    cancelDownloadItem.setVisible(show);
                    refreshMenu = true;
                }
            }

            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean show = cacheService.isCached(getCurrentFileUrl());
                if (isVisible != show) {
                    deleteItem.setVisible(show);
                    refreshMenu = true;
                }
            }
        }
        else {
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refreshMenu = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refreshMenu = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refreshMenu = true;
            }
        }

        if (refreshMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    /**
     * Applies the service's current state to the controls, like the STATE_CHANGED branch of
     * AudioServiceReceiver. Unlike that branch, it doesn't check that the service is on the shown
     * track.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }
        setPlayPauseVisibility(audioService.isPlaying());
        final AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startBlinking();

            CacheItem.CacheStatus cs = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING);
            setStatusText(cs);
        }
        else if (state == AudioService.PlaybackState.Paused) {
            stopBlinking();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlinking();

            CacheItem.CacheStatus cs = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED);
            setStatusText(cs);
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            startBlinking();

            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if ((item != null) && (item.isRemote())) {
                    if ((cacheService == null) || (!cacheService.isCached(item.url))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Clears the seek bar and time text without touching the position stored in the cache.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up afresh on every call. When the service is prepared on this track, the
     * bar shows the live duration and position in milliseconds, and polling starts if it is
     * playing. Otherwise the bar shows the position saved in the cache.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar == null) || (audioService == null)) {
            return;
        }

        boolean currentTrack = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                                    && (audioService.currentTrackIndex == trackIndex));
        if (audioService.isPrepared() && currentTrack) {
            int currentPosition = 0;

            seekBar.setMax(audioService.getDuration());
            currentPosition = audioService.getPosition();
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.formatMillis(currentPosition));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            setTotalTime((duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00");

            if (audioService.isPlaying()) {
                // The first progress update runs one second later, and progressUpdater reschedules
                // itself from there.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            AudioItem ai = null;
            if (playlist != null) {
                ai = playlist.getItem(trackIndex);
            }

            if ((cacheService != null) && (ai != null)) {
                int progress = cacheService.getProgress(ai.url);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else {
                seekBar.setProgress(0);
            }
        }

        // Only changes made by the user are handled. The service seeks only when it is on this
        // track, but the position is always saved, so a later play starts there through
        // getSeekPosition.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onStopTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (!fromUser || (audioService == null)) {
                    return;
                }
                boolean currentTrack = (playlist != null)
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && (audioService.currentTrackIndex == trackIndex);
                if (currentTrack) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.formatMillis(progress));

                if (cacheService != null) {
                    cacheService.setProgress(getCurrentFileUrl(), progress);
                }
            }
        });

        // The pause button appears only when the service is playing this track.
        setPlayPauseVisibility(audioService.isPlaying() && currentTrack);
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * The blinker starts only once currentTimeText has been looked up, and the text is forced
     * visible so each blink cycle begins from the shown state.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (currentTimeText != null) {
                blinker.start();
                // Always start blinking full-on
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Polls the service once per second while it plays. Pausing ends the polling after one final
     * refresh. onStop nulls seekBar and audioService, so a pending run returns without doing
     * anything.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar == null) || (audioService == null)) {
                return;
            }

            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean currentTrack = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                                            && (audioService.currentTrackIndex == trackIndex);
                if (currentTrack) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // schedule the next progress update
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };


    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1580206523_220afed61e_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability is decided by the shared checker using the material theme key.
     */
    @Override
    protected boolean isParentReachable() {
        String icsTheme = "material";
        return parentNavigator.isReachable(this, icsTheme);
    }

    /**
     * The toolbar swatch colors the controls and header backgrounds unless it is -1. The body text
     * color then goes to applyTint, where -1 means use the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        //Note: -1 == Color.WHITE
        if (color != -1) {
            this.toolbarColor = color;

            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }

            linearLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyTint(bodyTextColor);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Inflates the playback controls, wires the click listeners and context menus, and resolves
     * the analytics id. It also restores the saved track index and loads the content ad. Showing
     * the track itself is mostly left to onStart.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1580206523_220afed61e_activity_title);


        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // -1 equals View.NO_ID, so the inflated controls keep the id from their own layout
            // file.
            viewStub.setInflatedId(-1);
            // returns the inflated view, or null if inflation failed
            View result = viewStub.inflate();
            if (result == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing the play button, the pause button or the buttons container opens the
            // context menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (analyticsId == -1) {
            analyticsId = ActivityUtils.getActivityId(this, "com.belbedex.ghassanalshorbaji.Podcast_1580206523_220afed61e");
        }

        // On a fresh instance playlist is still null here, so the restored index is shown by
        // onStart instead of by this block.
        if (icicle != null) {
            trackIndex = icicle.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && (trackIndex == -1)) {
            // this activity was bound with an intent to show this file in the playlist

            Intent intent = getIntent();
            if (intent != null) {
                // read the parameter from the intent
                int restoredTrack = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast_1580206523_220afed61e_PlaylistManager.getCurrentPlaylist();

                showTrack(restoredTrack);
            }
        }

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Uses the theme's text color until onToolbarSwatchReady supplies a swatch color.
        applyTint(-1);
    }

    /**
     * Rebuilt on every long press from the current cache and playback state. No items are added
     * unless the cache service is bound and a playlist exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((cacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = ((item != null) && item.isRemote() && (!cacheService.isCached(getCurrentFileUrl())));
            if (isDownloadable) {
                // The two download entries also require the static downloadsEnabled flag.
                final boolean downloadEnabled = Podcast_1580206523_220afed61e_Episode.downloadsEnabled;
                if (downloadEnabled) {
                    if (canDownload(getCurrentFileUrl())) {
                        addMenuItem(menu, CTX_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, CTX_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                }
                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItem(menu, CTX_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                boolean canStream = false;
                String filename = getCurrentFileUrl();
                if (cacheService != null) {
                    CacheItem.CacheStatus status = cacheService.getStatus(filename);
                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    canStream = (status != CacheItem.CacheStatus.STREAMING)
                            && (status != CacheItem.CacheStatus.DOWNLOADING)
                            && (status != CacheItem.CacheStatus.DOWNLOADED)
                            && (status != CacheItem.CacheStatus.PLAYING)
                            && (status != CacheItem.CacheStatus.PAUSED);
                }
                if (canStream) {
                    addMenuItem(menu, CTX_MENU_STREAM, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, CTX_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CTX_MENU_STOP, R.string.audio_context_menu_stop);
                }

            } else {
                // For a local or already cached file, Play is offered unless this track is the one
                // currently playing.
                if (audioService != null) {
                    if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying())) {
                        addMenuItem(menu, CTX_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, CTX_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CTX_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                } else {
                    if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying())) {
                        addMenuItem(menu, CTX_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                }
            }
            // Rewind requires a seek bar that has moved past 0, and Delete requires a cached file;
            // both are checked for every item type.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, CTX_MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isCached(getCurrentFileUrl())) {
                addMenuItem(menu, CTX_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Builds a pending intent that plays this track when the download finishes, and passes
            // it to the cache service, or through the DOWNLOAD intent when the service is unbound.
            case CTX_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodes.next();

                        // The request code comes from RequestCodes.next() and is passed to the
                        // play pending intent factory.
                        PendingIntent playIntent = Podcast_1580206523_220afed61e.createPlayPendingIntent(
                            this,
                            playlist,
                            trackIndex,
                            audioItem.title,
                            requestCode);

                        // fall back to an intent when the cache service isn't bound
                        if (cacheService != null) {
                            cacheService.download(getCurrentFileUrl(), false, true, playIntent);
                        }
                        else {
                            Intent dlIntent = new Intent("com.belbedex.ghassanalshorbaji.AudioCache.action.DOWNLOAD", null,
                                                         getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI", getCurrentFileUrl());
                            dlIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.AUTOPLAY", true);
                            dlIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.AUTOPLAY_INTENT", playIntent);
                            startService(dlIntent);
                        }

                        String title = getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            return true;

            // Downloads without autoplay, either through the bound service or through a DOWNLOAD
            // intent.
            case CTX_MENU_DOWNLOAD: {
                // fall back to an intent when the cache service isn't bound
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUrl(), false);
                }
                else {
                    Intent dlIntent = new Intent("com.belbedex.ghassanalshorbaji.AudioCache.action.DOWNLOAD", null,
                                                 getApplicationContext(), AudioCacheService.class);
                    dlIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI", getCurrentFileUrl());
                    dlIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.AUTOPLAY", false);
                    startService(dlIntent);
                }
            }
            return true;

            // Does nothing while the cache service is unbound; there is no intent fallback for
            // cancelling.
            case CTX_MENU_CANCEL_DOWNLOAD: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
            }
            return true;

            // The cache service's DELETED broadcast then drives the status message and the menu
            // refresh.
            case CTX_MENU_DELETE: {
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFileUrl());
                }
                else {
                    Intent dlIntent = new Intent("com.belbedex.ghassanalshorbaji.AudioCache.action.DELETE", null,
                                                 getApplicationContext(), AudioCacheService.class);
                    dlIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI", getCurrentFileUrl());
                    startService(dlIntent);
                }
            }
            return true;

            case CTX_MENU_PLAY: {
                playInMode(playMode);

                String title = getActivityTitleForAnalytics();
            }
            return true;

            case CTX_MENU_STREAM: {
                // Streams no matter what play mode the user has set.
                playInMode(PlayMode.STREAM);

                String title = getActivityTitleForAnalytics();
            }
            return true;

            case CTX_MENU_PAUSE: {
                // Pauses only when the service is on this track; pausePlayback checks the same
                // condition again.
                boolean execPause = isCurrentTrackPlaying();
                if (execPause) {
                    pausePlayback();
                }
            }
            return true;

            case CTX_MENU_STOP: {
                // Stops the service whenever it holds this playlist, even if it is on another
                // track.
                boolean stopCurrentTrack = isServicePlayingPlaylist();
                if (stopCurrentTrack) {
                    // stop the playlist playback
                    Intent svc = new Intent("com.belbedex.ghassanalshorbaji.audio.action.STOP", null,
                                            getApplicationContext(), AudioService.class);
                    startService(svc);
                }
            }
            return true;

            case CTX_MENU_REWIND: {
                // Seeks the service to 0 and stores 0 for the playlist's current item, which may
                // not be the shown track. The seek bar is reset only when the service is on the
                // shown track.
                boolean stopCurrentTrack = isServicePlayingPlaylist();
                if (stopCurrentTrack) {
                    audioService.seekTo(0);

                    // update the cache service
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem ai = playlist.getCurrentItem();
                            if (ai != null) {
                                cacheService.setProgress(ai.url, 0);
                            }
                        }
                    }

                    // reset the seek bar
                    if (getSeekBar() != null) {
                        boolean currentTrack = isCurrentTrackPlaying();
                        if (currentTrack) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
            }
            return true;

            // Map all other events to the super class
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Static switch that the context menu and onPrepareOptionsMenu consult before offering
     * downloads.
     */
    private static boolean downloadsEnabled = false;

    /**
     * Hands the playlist to the service with player type 2 and activates it before choosing a
     * path. Local files and assets are played directly. Remote files are played from the cache
     * when cached; otherwise they are streamed in STREAM mode or queued for download with
     * autoplay. Every play path passes the seek bar position as the start point.
     */
    private void playInMode(PlayMode playMode) {
        if ((playlist == null) || (!playlist.isValidIndex(trackIndex))) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = 2;

            audioService.setActive(true);
        }

        final AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        if ((audioItem.isLocalFile()) || (audioItem.isAsset())) {
            // play the file
            Intent svc = new Intent("com.belbedex.ghassanalshorbaji.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
            svc.putExtra("com.belbedex.ghassanalshorbaji.extra.TRACK_INDEX", trackIndex);
            svc.putExtra("com.belbedex.ghassanalshorbaji.extra.PLAYER_TYPE", 2);

            // The start point is the seek bar value in milliseconds. For example, a bar at 61000
            // starts playback at 1:01 and stores 61000 as the file's progress.
            int seekPosition = getSeekPosition();
            svc.putExtra("com.belbedex.ghassanalshorbaji.extra.SEEK_TO", seekPosition);

            // update the cache status
            if (cacheService != null) {
                cacheService.setProgress(audioItem.url, seekPosition);
            }

            setStatusText(CacheItem.CacheStatus.PLAYING);

            // Starting the service delivers the PLAY intent; the bind is requested only if one
            // isn't already in place.
            startAndBindService(svc);
        }
        else if (audioItem.isUnsupported()) {
        }
		else if (audioItem.isRemote()) {
            if (cacheService != null) {
                if (cacheService.isCached(audioItem.url)) {
                    // play the cached file
                    Intent svc = new Intent("com.belbedex.ghassanalshorbaji.audio.action.PLAY", null,
                                            getApplicationContext(), AudioService.class);
                    svc.putExtra("com.belbedex.ghassanalshorbaji.extra.TRACK_INDEX", trackIndex);
                    svc.putExtra("com.belbedex.ghassanalshorbaji.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    svc.putExtra("com.belbedex.ghassanalshorbaji.extra.SEEK_TO", seekPosition);

                    // update the cache status
                    cacheService.setProgress(audioItem.url, seekPosition);

                    // A cached file still shows STREAMING if the service is already streaming this
                    // same file.
                    boolean isStreaming = ((audioService != null)
                                            && (isCurrentFile(audioService.getCurrentItem().url))
                                            && audioService.isStreaming());
                    setStatusText(isStreaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

                    startAndBindService(svc);
                }
                else {
                    // The file isn't cached locally; check to see what the current play mode is.
                    if (playMode == PlayMode.STREAM) {
                        // stream the file
                        Intent svc = new Intent("com.belbedex.ghassanalshorbaji.audio.action.PLAY", null,
                                                getApplicationContext(), AudioService.class);
                        svc.putExtra("com.belbedex.ghassanalshorbaji.extra.TRACK_INDEX", trackIndex);
                        svc.putExtra("com.belbedex.ghassanalshorbaji.extra.PLAYER_TYPE", 2);

                        int seekPosition = getSeekPosition();
                        svc.putExtra("com.belbedex.ghassanalshorbaji.extra.SEEK_TO", seekPosition);

                        // update the cache status
                        cacheService.setProgress(audioItem.url, seekPosition);

                        // An uncached file shows PLAYING instead of STREAMING only if the service
                        // is already playing this file from local storage.
                        boolean isPlaying = ((audioService != null)
                                                && (isCurrentFile(audioService.getCurrentItem().url))
                                                && audioService.isPlayingLocalFile());
                        setStatusText(isPlaying ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);

                        startAndBindService(svc);
                    }
                    else {
                        // Queues a download only when canDownload allows it, the url is non-empty
                        // and external storage is available. The seek position is saved first so
                        // playback can resume there after autoplay.
                        boolean canDownload = canDownload(audioItem.url);
                        if (canDownload) {
                            // download the file
                            final String fileName = audioItem.url;
                            if ((fileName != null) && (fileName.length() > 0)) {
                                boolean hasStorage = StorageUtils.isExternalStorageAvailable();
                                if (hasStorage) {
                                    // remember the seek position
                                    cacheService.setProgress(audioItem.url, getSeekPosition());

                                    boolean autoplay = true;
                                    boolean queued = cacheService.download(fileName, autoplay);
                                    // download returns false when it could not be queued, and the
                                    // user gets a toast.
                                    if (!queued) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
					}
				}
			}
            else {
                // A remote file can't be played or downloaded while the cache service is unbound.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Swaps the visible button and points the buttons container's click at the matching listener,
     * so tapping the area does what the visible button shows.
     */
    private void setPlayPauseVisibility(boolean showPause) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = (View)findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout used in onCreate.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The activity is reused for a new intent. The playlist is refreshed from the manager, keeping
     * the old one if the manager has none, and TRACK_INDEX is shown when present.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        if (newIntent != null) {
            setIntent(newIntent);

            // update the playlist
            Playlist playlist = Podcast_1580206523_220afed61e_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }

            int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        // Keeps references to the go-to, download, cancel and delete items so later state changes
        // can toggle them without rebuilding the menu.
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // find the items for later use
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // manage the visibility of the share option
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            }
            // The share text is the title, then artist, album and formatted date in parentheses
            // when present, then the item's url. For example, an item with only an artist reads as
            // its title, the artist in parentheses, and the url.
            case R.id.share:
                String displayTrackName = "";

                // The activity title is used when there is no playlist; an index with no item
                // gives an empty name.
                displayTrackName = getTitle().toString();
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        displayTrackName = ai.title;
                        String artist = ai.artist;
                        String album = ai.album;
                        String publicationDate = ai.date;

                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasPubDate = (publicationDate != null) && (publicationDate.length() > 0);

                        Date date = null;

                        // A date that can't be parsed is left out, but the parentheses are still
                        // added whenever any of the three fields is present.
                        if (hasArtist || hasAlbum || hasPubDate) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(displayTrackName);
                            sb.append(" (");
                            if (hasArtist) {
                                sb.append(artist);
                                if (hasAlbum) {
                                    sb.append(", ");
                                    sb.append(album);
                                }
                                if (hasPubDate) {
                                    date = DateParser.parse(publicationDate);
                                    if (date != null) {
                                        sb.append(", ");
                                        sb.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                sb.append(album);
                                if (hasPubDate) {
                                    date = DateParser.parse(publicationDate);
                                    if (date != null) {
                                        sb.append(", ");
                                        sb.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            }
                            else if (hasPubDate) {
                                date = DateParser.parse(publicationDate);
                                if (date != null) {
                                    sb.append(DateUtils.formatDateTime(
                                        this,
                                        date.getTime(),  DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                }
                            }
                            sb.append(")");
                            displayTrackName = sb.toString();
                        }
                        displayTrackName = displayTrackName + " " + ai.url;
                    }
                    else {
                        displayTrackName = "";
                    }
                }

                // share
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The built name is inserted into the listening_to string resource and sent as
                // plain text.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, displayTrackName));

                startActivity(sendIntent);
                return true;

            // Jumps to the playlist's current track; without one, or without a playlist, a toast
            // explains why.
            case R.id.goto_current_track: {
                int messageId;
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                        return true;
                    }
                    else {
                        messageId = R.string.no_current_track;
                    }
                }
                else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.download: {
                // fall back to an intent when the cache service isn't bound
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUrl(), false);
                }
                else {
                    Intent dlIntent = new Intent("com.belbedex.ghassanalshorbaji.AudioCache.action.DOWNLOAD", null,
                                                 getApplicationContext(), AudioCacheService.class);
                    dlIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI", getCurrentFileUrl());
                    dlIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.AUTOPLAY", false);
                    startService(dlIntent);
                }
                return true;
            }

            case R.id.cancel_download: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            }

            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFileUrl());
                }
                else {
                    Intent dlIntent = new Intent("com.belbedex.ghassanalshorbaji.AudioCache.action.DELETE", null,
                                                 getApplicationContext(), AudioCacheService.class);
                    dlIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI", getCurrentFileUrl());
                    startService(dlIntent);
                }
                return true;
            }

            // Stop and rewind behave like their context menu counterparts.
            case R.id.stop: {
                boolean stopCurrentTrack = isServicePlayingPlaylist();
                if (stopCurrentTrack) {
                    // stop the playlist playback
                    Intent svc = new Intent("com.belbedex.ghassanalshorbaji.audio.action.STOP", null,
                                            getApplicationContext(), AudioService.class);
                    startService(svc);
                }
                return true;
            }

            case R.id.rewind: {
                boolean stopCurrentTrack = isServicePlayingPlaylist();
                if (stopCurrentTrack) {
                    audioService.seekTo(0);

                    // update the cache service
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem ai = playlist.getCurrentItem();
                            if (ai != null) {
                                cacheService.setProgress(ai.url, 0);
                            }
                        }
                    }

                    // reset the seek bar
                    if (getSeekBar() != null) {
                        boolean currentTrack = isCurrentTrackPlaying();
                        if (currentTrack) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }

            default:
                // Map all other events to the super class
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs on every invalidate. The go-to item appears when the service holds this playlist at a
     * valid index other than the shown one. The download, cancel and delete items are hidden
     * unless downloadsEnabled is set, the cache service is bound and a playlist exists.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // enable or disable the 'Go to current track' menu item, depending
        // on whether there is a current track to go to
        if (gotoCurrentTrackItem != null) {
            boolean enabled = ((audioService != null)
                    && (playlist != null)
                    && (playlist.isSamePlaylist(audioService.getPlaylist()))
                    && (playlist.getCurrentIndex() != -1)
                    && (playlist.getCurrentIndex() != trackIndex));
            gotoCurrentTrackItem.setVisible(enabled);
        }

        if (downloadsEnabled && (cacheService != null) && (playlist != null)) {
            String currentFileUrl = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null) && item.isRemote() && (!cacheService.isCached(currentFileUrl));

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(currentFileUrl));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFileUrl));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(isDownloadable && cacheService.isCached(getCurrentFileUrl()));
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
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

    /**
     * The Track key is read back in onCreate when the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist if none is set and shows the saved or requested track. It then reads the
     * play mode, binds both services unless a bind is already pending, registers the receivers and
     * refreshes the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        Intent intent;

        // Handle saved items
        if (playlist == null) {
            playlist = Podcast_1580206523_220afed61e_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int restoredTrack = -1;
            if (this.trackIndex != -1) {
                restoredTrack = this.trackIndex;
                showTrack(restoredTrack);
            }
            else {
                // read the parameter from the intent
                intent = this.getIntent();
                if (intent != null) {
                    restoredTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (restoredTrack != -1) {
                        showTrack(restoredTrack);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // bind to the music service
        if ((!audioServiceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            Context context = getApplicationContext();
            intent = new Intent("com.belbedex.ghassanalshorbaji.audio.action.START", null,
                                context, AudioService.class);
            intent.putExtra("com.belbedex.ghassanalshorbaji.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if ((!cacheServiceBound) && (!cacheBindRequested)) {
            cacheBindRequested = true;
            // The cache service is started as well as bound, so it stays alive after onStop
            // unbinds. BIND_IMPORTANT raises its priority while bound.
            intent = new Intent("com.belbedex.ghassanalshorbaji.AudioCache.action.START", null,
                                getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                        Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else if (cacheServiceBound && (cacheService != null)) {
            // When the connection survived, the cache files are selected and merged again, since
            // onServiceConnected won't run for it.
            cacheService.selectCache("audio_cache.dat");
			cacheService.mergeCache("Podcast_1580206523_220afed61e_cache.dat");
        }

        // register for notifications from the service
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belbedex.ghassanalshorbaji.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belbedex.ghassanalshorbaji.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belbedex.ghassanalshorbaji.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belbedex.ghassanalshorbaji.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belbedex.ghassanalshorbaji.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
            }
        }

        // Always update the state of the playback seek bar, because the
        // user can start, stop, and resume the episode without the seek
        // bar being displayed.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before the connection is dropped, while cacheService may still be
        // set.
        AudioCacheService.requestSave(this, cacheService);

        // A pending bind is unbound too, so a connection still in flight is cancelled.
        if (audioServiceBound || serviceBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Clearing these references forces fresh view lookups after a restart and makes a pending
        // progressUpdater run return early.
        statusText = null;
        seekBar = null;
    }
}
