/*
 * Playback service that holds one MediaPlayer for the current track of a shared Playlist and moves
 * through the list on NEXT, PREVIOUS and track completion. Screens bind to reach the instance and
 * call setPlaylist, setActive, seekTo and the mode methods, while PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS arrive through onStartCommand. A PLAY for a list not yet held can wait: the list's
 * PendingIntent asks its manager to load it, and onPlaylistLoaded resumes play on the main thread.
 * Every change of state, track, title, position or error goes out as a local broadcast, and
 * setState also refreshes the notification and the one-second position ticker.
 */
package com.belbedex.ghassanalshorbaji;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the podcasts' playlists with MediaPlayer. Bound by the screens, which hand it their
 * playlist, and started with PLAY, PAUSE, STOP, NEXT and PREVIOUS. Every change goes out as a
 * local broadcast, and a notification shows while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Stopped is both the starting and the ending state. Preparing lasts from prepareAsync until
	 * onPrepared.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "com.belbedex.ghassanalshorbaji.audio.action.";
	private static final String BROADCAST = "com.belbedex.ghassanalshorbaji.broadcast.";
	private static final String EXTRA = "com.belbedex.ghassanalshorbaji.extra.";
	private static final String CHANNEL = "audio_playback";

	/**
	 * Static so that onPlaylistLoaded, called on worker threads, can move its work to the main
	 * thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set in onCreate and cleared in onDestroy, so loaded lists reach the service without a
	 * binding. Null while no service runs.
	 */
	private static AudioService running;

	/** Who drives playback; the podcast screens set 2. Sent with every state change. */
	public int playerType;
	public volatile PlaybackState state = PlaybackState.Stopped;
	/**
	 * -1 until a track starts. It is copied into the playlist's own index before NEXT, PREVIOUS
	 * and completion move it.
	 */
	public volatile int currentTrackIndex = -1;

	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and releasePlayer. Position, duration, pause and direct seeks
	 * all require it.
	 */
	private boolean prepared;
	/**
	 * True only when the track plays from the url of a remote item. Assets, cached files and local
	 * files leave it false.
	 */
	private boolean streaming;
	private boolean active;
	/**
	 * A seek requested before the player is prepared, applied in onPrepared; -1 means none.
	 */
	private int pendingSeek = -1;
	/**
	 * Non-null while a PLAY waits for its list, with awaitedIndex and awaitedSeek holding that
	 * PLAY's arguments.
	 */
	private String awaitedPlaylistId;
	private int awaitedIndex;
	private int awaitedSeek;
	private String nowPlayingText;
	/**
	 * Null until the binding made in onCreate connects; until then startTrack ignores the cache
	 * and uses the url.
	 */
	private AudioCacheService cacheService;
	private LocalBroadcastManager broadcastManager;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// Reposts itself each second only while playing, so leaving Playing ends the ticks.
			if (state == PlaybackState.Playing) {
				broadcastPosition(getPosition());
				mainHandler.postDelayed(this, 1000L);
			}
		}
	};

	/**
	 * Called by the playlist managers on their worker threads with a list read from its file; a
	 * PLAY that waits for this list goes on with it.
	 */
	static void onPlaylistLoaded(final Playlist playlist) {
		// The work is posted rather than run directly, so playlistArrived runs on the main thread
		// with the rest of the player state.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// running is read when the post runs, so a list that arrives after the service is
				// destroyed is dropped.
				if (running != null) {
					running.playlistArrived(playlist);
				}
			}
		});
	}

	/**
	 * Called by the playlist managers with the list an expansion started from: the screen's list
	 * before its tracks were read. Without tracks it is no list a waiting PLAY can go on with.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		// playlistArrived's size check turns away a list that has no tracks yet.
		onPlaylistLoaded(playlist);
	}

	private void playlistArrived(Playlist arrived) {
		// A PLAY must be waiting, for this id, and the list must have tracks. Anything else is
		// ignored, and the PLAY keeps waiting.
		if (awaitedPlaylistId != null && arrived != null && awaitedPlaylistId.equals(arrived.id) && arrived.size() > 0) {
			// Cleared before play, so a later copy of the same list doesn't start playback again.
			awaitedPlaylistId = null;
			setPlaylist(arrived);
			play(awaitedIndex, awaitedSeek);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// The starting text. setNowPlayingText compares against it, so the first real title is
		// broadcast.
		nowPlayingText = getString(R.string.no_track);
		// Channels exist only from API 26, and IMPORTANCE_LOW shows the notification without
		// sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.audio_playback_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		// BIND_AUTO_CREATE creates the cache service if needed. cacheConnection fills cacheService
		// later, once it connects.
		bindService(new Intent("com.belbedex.ghassanalshorbaji.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		mainHandler.removeCallbacks(positionUpdater);
		releasePlayer();
		unbindService(cacheConnection);
		// Compared first, so an instance being destroyed never clears a newer one.
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent == null ? null : intent.getAction();
		if (getPlayAction().equals(action)) {
			if (intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
				// The player type changes only when the extra is present; otherwise the last value
				// is kept.
				playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			}
			final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			final int seek = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
			final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			// Waiting needs an id that differs from the held list and a PendingIntent to load it.
			// Without a load intent, play goes on with whatever list is held.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)) && loadIntent != null) {
				// The list isn't here, as after a download that ended with no screen open: its
				// manager loads it, and onPlaylistLoaded carries on.
				awaitedPlaylistId = playlistId;
				awaitedIndex = index;
				awaitedSeek = seek;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled PendingIntent drops the wait, with no error broadcast and
					// nothing played.
					awaitedPlaylistId = null;
				}
			} else {
				play(index, seek);
			}
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action) || getPreviousAction().equals(action)) {
			if (playlist != null) {
				// The list's index is set from the service's first, so next and previous step from
				// the track actually playing.
				playlist.setCurrentIndex(currentTrackIndex);
				boolean moved = true;
				if (getNextAction().equals(action)) {
					// A false result from next leaves the current track in place, while previous
					// always leads to startTrack.
					moved = playlist.next(Playlist.AdvanceMode.MANUAL);
				} else {
					playlist.previous();
				}
				if (moved) {
					startTrack(playlist.getCurrentIndex(), 0);
				}
			}
		}
		// If the process is killed, the service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	/**
	 * Plays a track of the current list: a paused or playing current track goes on, seeking when
	 * asked; any other track starts. An index out of range means the list's current track, or its
	 * first.
	 */
	private void play(int index, int seekTo) {
		if (playlist == null || playlist.size() == 0) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// For example, index -1 with the list's current index at 3 plays track 3. With no
			// valid current index, it plays track 0.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		// Resumes only when this track is loaded and prepared. A track that is preparing or
		// stopped is started again from scratch.
		if (index == currentTrackIndex && prepared && (state == PlaybackState.Paused || state == PlaybackState.Playing)) {
			if (seekTo >= 0) {
				// seekTo(int) broadcasts the requested position at once.
				seekTo(seekTo);
			}
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		startTrack(index, seekTo);
	}

	/**
	 * Opens the track from the best source: an asset from the APK, the cached download, a local
	 * file, or else its URL.
	 */
	private void startTrack(int index, int seekTo) {
		final AudioItem item = playlist == null ? null : playlist.getItem(index);
		// A null item, as for an index the list doesn't hold, stops the service.
		if (item == null) {
			stop();
			return;
		}
		// The old player is released before anything else so two never play at once; this also
		// clears prepared.
		releasePlayer();
		final boolean trackChanged = index != currentTrackIndex;
		currentTrackIndex = index;
		// Both indexes move together, so NEXT and completion step from this track.
		playlist.setCurrentIndex(index);
		if (trackChanged) {
			// TRACK_CHANGED goes out only for a new index; restarting the same track doesn't send
			// it.
			broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
		}
		// Item titles must be non-null here, because setNowPlayingText calls equals on them.
		setNowPlayingText(item.title);
		// Kept until onPrepared applies it; seekTo(int) may overwrite it during preparation.
		pendingSeek = seekTo;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			streaming = false;
			if (item.isAsset()) {
				// Asset urls are relative to the playlist's folder, so folder podcasts with url
				// ep1.mp3 opens podcasts/ep1.mp3.
				final String path = playlist.folder == null || playlist.folder.isEmpty() ? item.url : playlist.folder + "/" + item.url;
				try (AssetFileDescriptor asset = getAssets().openFd(path)) {
					player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				}
			} else if (cacheService != null && cacheService.isCached(item.url) && new File(cacheService.getPath(item.url)).exists()) {
				player.setDataSource(cacheService.getPath(item.url));
			} else {
				// Local files also reach this branch, but only remote items count as streaming.
				streaming = item.isRemote();
				player.setDataSource(item.url);
			}
			setState(PlaybackState.Preparing);
			// Preparation runs asynchronously. onPrepared starts playback, and onError reports a
			// failure.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			fail(item);
		}
	}

	private void fail(AudioItem item) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// The message names the track's title, or an empty name when there is no item.
		broadcastError(getString(R.string.error_unable_to_play, item == null ? "" : item.title));
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		// Only positive seeks are applied, so 0 and -1 both start from the beginning.
		if (pendingSeek > 0) {
			mediaPlayer.seekTo(pendingSeek);
		}
		pendingSeek = -1;
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * At the end of a track an active service goes on as the repeat mode and play order say.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// An inactive service, or one without a list, stops after each track.
		if (playlist != null && active) {
			playlist.setCurrentIndex(currentTrackIndex);
			// AUTOMATIC lets next follow the repeat mode and play order. False means playback goes
			// no further.
			if (playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
				startTrack(playlist.getCurrentIndex(), 0);
				return;
			}
		}
		stop();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail(getCurrentItem());
		// Returning true marks the error as handled, so MediaPlayer doesn't also call
		// onCompletion.
		return true;
	}

	private void pause() {
		// Pausing while preparing or stopped does nothing.
		if (state == PlaybackState.Playing && prepared) {
			player.pause();
			setState(PlaybackState.Paused);
			// Sends the paused position so screens show where playback stopped.
			broadcastPosition(getPosition());
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		setNowPlayingText(getString(R.string.no_track));
		// stopSelf ends only the started state; bound screens keep the service alive.
		stopSelf();
	}

	private void releasePlayer() {
		// Cleared even when there is no player, so getPosition and getDuration return -1.
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The playlist mirrors the service's state, so screens holding the same instance see
			// it.
			playlist.playbackState = newState;
		}
		// Each state change carries the state name, playerType and the current item, which
		// getCurrentItem never returns as null.
		broadcastManager.sendBroadcast(broadcast("STATE_CHANGED")
				.putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType)
				.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem()));
		// The ticker is always removed first, so at most one is pending, and it restarts only for
		// Playing.
		mainHandler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) {
			mainHandler.postDelayed(positionUpdater, 1000L);
		}
		showNotification();
	}

	/**
	 * While a track plays or is paused, a notification names it; a tap opens its podcast's list.
	 */
	private void showNotification() {
		// Stopped leaves the foreground and removes the notification.
		if (state == PlaybackState.Stopped) {
			stopForeground(true);
			return;
		}
		// A tap opens the activity named by the playlist's classNameKey in this package, reusing
		// it when it is on top, with fromNotification set.
		final Intent open = new Intent().setClassName(this, getPackageName() + "." + playlist.classNameKey)
				.putExtra("fromNotification", true)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
		// on every new notification.
		final Notification notification = new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(getCurrentItem().title)
				.setContentText(getString(state == PlaybackState.Paused ? R.string.status_paused : R.string.status_playing))
				.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.setOngoing(state != PlaybackState.Paused)
				.setShowWhen(false)
				.build();
		// Posting under the same id replaces the previous notification.
		startForeground(R.id.audio_playback_notification, notification);
		if (state == PlaybackState.Paused) {
			// While paused, the service leaves the foreground but keeps the notification, which is
			// then not ongoing and can be swiped away.
			stopForeground(false);
		}
	}

	private void setNowPlayingText(String text) {
		// Only a change is broadcast. The broadcast carries no text, so receivers read it back
		// with getNowPlayingText.
		if (!text.equals(nowPlayingText)) {
			nowPlayingText = text;
			broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
		}
	}

	private void broadcastPosition(int position) {
		// The url lets receivers tell which track a position belongs to.
		broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED")
				.putExtra(EXTRA + "SEEK_POSITION", position)
				.putExtra(EXTRA + "FILE", getCurrentItem().url));
	}

	private void broadcastError(String message) {
		broadcastManager.sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private static Intent broadcast(String name) {
		return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes the screen's instance, so index and state changes on either side are seen by both. In a
	 * reloaded copy of the same list the current track may stand at another index, as when new
	 * episodes arrive at the top: both indexes then point at it there.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		// Only a copy of the list already held gets the state carried over and its track found
		// again by url; any other list is simply taken.
		if (newPlaylist != null && newPlaylist.isSamePlaylist(playlist)) {
			newPlaylist.playbackState = state;
			// For example, a track playing at index 0 sits at index 2 after two new episodes
			// arrive at the top, so both indexes become 2. If the url isn't found, -1 keeps the
			// old index.
			final int index = newPlaylist != playlist && hasCurrentTrack() ? newPlaylist.indexOfUrl(getCurrentItem().url) : -1;
			if (index != -1) {
				currentTrackIndex = index;
				newPlaylist.setCurrentIndex(index);
			}
		}
		// The new list is taken even when it is null or different, and currentTrackIndex then
		// points into it as it stands.
		playlist = newPlaylist;
	}

	public int getPlayerType() {
		return playerType;
	}

	/**
	 * Whether the service plays on through the list at the end of each track; an inactive one
	 * stops after the track.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * The current track, or AudioItem.empty() when there is none; never null.
	 */
	public AudioItem getCurrentItem() {
		final AudioItem item = playlist == null ? null : playlist.getItem(currentTrackIndex);
		return item == null ? AudioItem.empty() : item;
	}

	public boolean hasCurrentTrack() {
		return playlist != null && playlist.isValidIndex(currentTrackIndex);
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPreparing() {
		return state == PlaybackState.Preparing;
	}

	/** Whether a track is loaded, so position, duration and seeking mean something. */
	public boolean isPrepared() {
		return prepared;
	}

	/** Whether the current track comes from its URL rather than from a copy on the device. */
	public boolean isStreaming() {
		// Checking for a player excludes the time after release, when streaming can still be true.
		return player != null && streaming;
	}

	public boolean isPlayingLocalFile() {
		return player != null && !streaming;
	}

	/** In ms; -1 when no track is loaded. */
	public int getPosition() {
		// Guarded by prepared, since an unprepared or released player can't report a position.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** In ms; -1 when no track is loaded. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int millis) {
		if (prepared) {
			// Seeking completes later; the position asked for is the one to show.
			player.seekTo(millis);
			broadcastPosition(millis);
		} else {
			// Stored for onPrepared to apply; a later startTrack replaces it.
			pendingSeek = millis;
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			// Without a list, the mode is dropped rather than kept for a later list.
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.PlayOrder getPlayOrder() {
		return playlist == null ? Playlist.PlayOrder.SEQUENTIAL : playlist.playOrder;
	}

	/** The current track's title, or the no_track text when nothing plays. */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public String getPlayAction() {
		// onStartCommand compares incoming actions against these same strings, so senders must use
		// these getters.
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}
}
