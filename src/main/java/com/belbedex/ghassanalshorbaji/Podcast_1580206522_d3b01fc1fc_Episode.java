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
 * Activity that shows an Episode and allows some playback control
 */
public class Podcast_1580206522_d3b01fc1fc_Episode extends AndromoActivity
{
	/**
	 * -1 means the activity ID has not been looked up yet. onCreate resolves it once.
	 */
	int activityId = -1;

	// Whether the download entries are offered
	static private boolean downloadsEnabled;

	// Persistent variables
	static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Saved variables
	private static final String KEY_TRACK = "Track";

	// Activity extras
	static final String TRACK_INDEX = "TRACK_INDEX";

	// Context menu IDs
	private static final int MENU_PLAY_ITEM = 15;
	/**
	 * Context menu IDs must all differ, since addMenuItem skips an existing ID and
	 * onContextItemSelected switches on them.
	 */
	private static final int MENU_PAUSE_ITEM = 16;
	private static final int MENU_STOP_ITEM = 17;
	private static final int MENU_REWIND_ITEM = 18;
	private static final int MENU_STREAM_ITEM = 14;
	private static final int MENU_DELETE_ITEM = 19;
	private static final int MENU_DOWNLOAD_ITEM = 12;
	private static final int MENU_CANCEL_DOWNLOAD_ITEM = 13;
	private static final int MENU_DOWNLOAD_AND_PLAY_ITEM = 11;

	// Member variables
	private int toolbarColor;
	/**
	 * This is the fallback tint when applyTintColor finds no toolbar theme.
	 */
	private int tintColor = -536870913;
	/**
	 * -1 means no track is shown. Only showTrack sets it, and only to an index that has an item.
	 */
	private int trackIndex = -1;
	private AudioService audioService;
	private MenuItem cancelDownloadItem;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * The requested flags stop a second bindService while the first connection is still pending.
	 */
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private MenuItem deleteItem;
	private MenuItem downloadItem;
	private FileDownloaderReceiver downloadReceiver;
	private ProgressBar downloadProgress;
	private ImageButton pauseButton;
	/**
	 * The handler is created on the thread that builds the activity, so delayed runnables run
	 * there.
	 */
	private final Handler uiHandler = new Handler();
	private ImageButton playButton;
	private View buttonsLayout;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private Playlist playlist;
	private MenuItem goToCurrentTrackItem;
	/**
	 * STREAM applies until onStart reads the stored preference.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private AudioServiceReceiver audioReceiver;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private boolean audioBound;
	private boolean audioBindRequested;
	/**
	 * Holds the visibility the next blink tick will apply.
	 */
	private boolean blinkVisible;
	/**
	 * False removes the share item in onCreateOptionsMenu.
	 */
	private boolean shareEnabled = false;

	// Main binding service connection
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds a reference that may already be cleared. Returning here leaves
			// audioBound false, so a later onStart does not treat the service as connected.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null) return;
			audioBound = true;
            updateSeekBar();

			if (playlist != null)
			{
				// Get the currently playing playlist from the audio service
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// There currently is no playlist playing, so copy ours into the service
					audioService.setPlaylist(playlist);
					// The value 2 has to match the player type put in every PLAY and START intent
					// here, the check in the else branch below, and the check in
					// AudioServiceReceiver. A different value makes this screen ignore its own
					// playback.
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Switch to the same playlist as the audio service
					playlist = servicePlaylist;
				}
				else if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
					servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
					servicePlaylist.playbackState == AudioService.PlaybackState.Paused)
				{
					// Another playlist is active, so leave it in the service
				}
				else
				{
					// Otherwise switch the audio service to our playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();

				// This restores the blinking paused display when the screen reconnects to its own
				// paused track.
				if (audioService != null &&
					playlist.getCurrentIndex() == trackIndex &&
					audioService.state == AudioService.PlaybackState.Paused)
				{
					// This track is paused
					AudioItem currentAudioItem = playlist.getCurrentItem();
					if (currentAudioItem != null && currentAudioItem.isSameItem(audioService.getCurrentItem()))
					{
						// This track is current and paused
						startBlink();
					}
				}
			}
			else
			{
				// See if the audio service is playing this episode
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0)
				{
					if (audioService.getPlayerType() == 2)
					{
						// Could be playing this episode
						String thisClassName = Podcast_1580206522_d3b01fc1fc_Episode.this.getClass().getName();
						// Either an exact owner class match or a name-part match lets this screen
						// adopt the playlist the service is already playing.
						if (thisClassName.equals(servicePlaylist.ownerClassName) ||
							thisClassName.contains(servicePlaylist.classNameKey))
						{
							// Switch to the currently playing episode
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			audioBound = false;
			audioService = null;
		}
	};

	// Cache service connection
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The bound flag is set even when the reference is empty, so onStart does not request
			// a second bind.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			if (cacheService != null)
			{
				// Select and merge the global cache
				cacheService.selectCache("audio_cache.dat");
				cacheService.mergeCache("Podcast_1580206522_d3b01fc1fc_cache.dat");
			}

			if (cacheService != null && playlist != null)
			{
				AudioItem currentAudioItem = playlist.getItem(trackIndex);
				if (currentAudioItem != null)
				{
					updateCacheStatus(currentAudioItem.url);
					// Saved progress is restored only when the audio service is not on this track.
					// When it is, the live position shown by updateSeekBar takes precedence.
					if ((audioService == null) ||
						(!playlist.isSamePlaylist(audioService.getPlaylist()) ||
							audioService.currentTrackIndex != trackIndex))
							restoreProgress(currentAudioItem.url);
				}
				updateMenuItems();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	// Toggles the current time text on and off
	private BlinkScheduler blinkController = new BlinkScheduler(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips visibility. stopBlink forces the text visible so it never stays
			// hidden mid-blink.
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Play click listener
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Play the podcast episode
			startPlayback(playMode);
			// The analytics title is fetched and its value discarded.
			getActivityTitleForAnalytics();
		}
	}

	// Pause click listener
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Pause the audio service
			pausePlayback();
		}
	}

	private void startPlayback(PlayMode mode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// Hand our playlist to the audio service
			if (audioService != null)
			{
				// The service must hold this playlist before the PLAY intent arrives, because
				// TRACK_INDEX is an index into it.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem currentAudioItem = playlist.getItem(trackIndex);
			if (currentAudioItem != null)
			{
				if (!currentAudioItem.isLocalFile() && !currentAudioItem.isAsset())
				{
					if (!currentAudioItem.isUnsupported() && currentAudioItem.isRemote())
					{
						if (cacheService != null)
						{
							if (cacheService.isCached(currentAudioItem.url))
							{
								// Play the cached file
								Intent intent = new Intent("com.belbedex.ghassanalshorbaji.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.belbedex.ghassanalshorbaji.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.belbedex.ghassanalshorbaji.extra.PLAYER_TYPE", 2);
								// The bar position becomes both the start offset and the cached
								// progress, so leaving and returning resumes at the same point.
								int savedProgress = getSeekProgress();
								intent.putExtra("com.belbedex.ghassanalshorbaji.extra.SEEK_TO", savedProgress);
								cacheService.setProgress(currentAudioItem.url, savedProgress);
								showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
								startAndBind(intent);
								return;
							}

							if (mode == PlayMode.STREAM)
							{
								// Stream the file
								Intent intent = new Intent("com.belbedex.ghassanalshorbaji.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.belbedex.ghassanalshorbaji.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.belbedex.ghassanalshorbaji.extra.PLAYER_TYPE", 2);
								int savedProgress = getSeekProgress();
								intent.putExtra("com.belbedex.ghassanalshorbaji.extra.SEEK_TO", savedProgress);
								cacheService.setProgress(currentAudioItem.url, savedProgress);
								showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
								startAndBind(intent);
								return;
							}

							// This branch is reached only in a non-stream mode with an uncached
							// file. A download starts only when the file is not already queued,
							// downloading, downloaded or playing.
							if (isCachedOrNot(currentAudioItem.url))
							{
								// Download the file and play it
								String fileUri = currentAudioItem.url;
								if (fileUri != null && fileUri.length() > 0)
								{
									if (StorageUtils.isExternalStorageAvailable())
									{
										cacheService.setProgress(currentAudioItem.url, getSeekProgress());
										// A false return means the download did not start, and
										// only the toast reports it.
										if (!cacheService.download(fileUri, true))
										{
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								return;
							}
						}
						else
						{
							// Remote items cannot start while the cache service is unbound.
							// Unsupported or non-remote items that are not local or bundled start
							// nothing at all.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					// Play the local file
					Intent intent = new Intent("com.belbedex.ghassanalshorbaji.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.belbedex.ghassanalshorbaji.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.belbedex.ghassanalshorbaji.extra.PLAYER_TYPE", 2);
					int savedProgress = getSeekProgress();
					intent.putExtra("com.belbedex.ghassanalshorbaji.extra.SEEK_TO", savedProgress);
					// For local files, progress is saved only when the cache service is bound.
					// Playback starts either way.
					if (cacheService != null)
						cacheService.setProgress(currentAudioItem.url, savedProgress);
					showCacheStatus(CacheItem.CacheStatus.PLAYING);
					startAndBind(intent);
				}
			}
		}
	}

	// Start the audio service and bind to it if not yet bound
	private void startAndBind(Intent intent)
	{
		// startService keeps the service alive after this activity unbinds. The bind is made only
		// once, and onServiceConnected refreshes the seek bar itself. When already bound, the
		// refresh happens at once.
		startService(intent);
		if (!audioBound)
		{
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		updateSeekBar();
	}

	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			// A pause is sent only when the service is on this playlist and this track. Pausing
			// from an episode that isn't current leaves other playback untouched.
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
			{
				// This is the current file, so pause it
				if (cacheService != null)
					cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
				Intent intent = new Intent("com.belbedex.ghassanalshorbaji.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Returns 0 when there is no seek bar, so playback starts from the beginning.
	 */
	private int getSeekProgress()
	{
		// Return the seek progress
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the subtitle
		setToolbarTitle(R.string.Podcast_1580206522_d3b01fc1fc_activity_title);

		// Inflate and position the media playback controls
		ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.episode_controls);
			// An id of -1 leaves the inflated layout with its own root id instead of the stub's.
			viewStub.setInflatedId(-1);
			View view = viewStub.inflate();
			if (view == null)
			{
				// Inflation failed, so hide the viewstub
				viewStub.setVisibility(View.GONE);
			}
		}

		// Set up a play button listener
		if (playButton == null)
			playButton = (ImageButton) this.findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			this.registerForContextMenu(playButton);
		}

		// Set up a pause button listener
		if (pauseButton == null)
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			this.registerForContextMenu(pauseButton);
		}

		// Set up a context menu for the media buttons
		if (buttonsLayout == null)
			buttonsLayout = this.findViewById(R.id.buttons);
		if (buttonsLayout != null)
		{
			this.registerForContextMenu(buttonsLayout);
		}

        if (activityId == -1)
        {
            activityId = ActivityUtils.getActivityId(this, "com.belbedex.ghassanalshorbaji.Podcast_1580206522_d3b01fc1fc");
        }

        // Restore saved variables
		if (savedInstanceState != null)
		{
			// A saved -1 means no track was shown. onStart shows a valid saved index once the
			// playlist is loaded.
			trackIndex = savedInstanceState.getInt(KEY_TRACK);
			if (playlist != null && trackIndex != -1)
			{
				// Show a track onscreen
				showTrack(trackIndex);
			}
		}

		// Restore intent variables, if any
		if (playlist != null && trackIndex == -1)
		{
			// Save the playlist
			Intent intent = getIntent();
			if (intent != null)
			{
				int episodeIndex = intent.getIntExtra(TRACK_INDEX, -1);
				playlist = Podcast_1580206522_d3b01fc1fc_PlaylistManager.getCurrentPlaylist();
				showTrack(episodeIndex);
			}
		}

		// Load the content ad
		AdLoader.loadContentAd(this,
                               (LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys act on the music stream even before playback starts.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set a default color scheme based on the toolbar theme
		applyTintColor(-1);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// setIntent lets later onStart calls read the new TRACK_INDEX. The playlist is replaced
		// only when the manager has one, and a missing extra (-1) keeps the current track.
		if (intent != null)
		{
			// Set the new intent
			setIntent(intent);

			// Get a current copy of the playlist manager's playlist
			Playlist mediaPlaylist = Podcast_1580206522_d3b01fc1fc_PlaylistManager.getCurrentPlaylist();
			if (mediaPlaylist != null)
			{
				// Show the playlist
				playlist = mediaPlaylist;
			}

			// Show the new track index
			int episodeIndex = intent.getIntExtra(TRACK_INDEX, -1);
			if (episodeIndex != -1)
			{
				// Show the track onscreen
				showTrack(episodeIndex);
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			// Get the current containing playlist
			playlist = Podcast_1580206522_d3b01fc1fc_PlaylistManager.getCurrentPlaylist();
		}

		// Show the episode
		if (playlist != null)
		{
			int episodeIndex;
			// A saved or already-shown index wins over the intent extra. This keeps the shown
			// episode across recreation.
			if (trackIndex != -1)
			{
				// Use the saved episode index
				episodeIndex = trackIndex;
				showTrack(episodeIndex);
			}
			else
			{
				// Get the specified item index
				Intent intent = getIntent();
				if (intent != null)
				{
					// Set the episode
					episodeIndex = intent.getIntExtra(TRACK_INDEX, -1);
					if (episodeIndex != -1)
					{
						// Show the track
						showTrack(episodeIndex);
					}
				}
			}
		}

		// Get the current play mode
		playMode = PodcastPreferences.getPlayMode(this);

		// This bind starts no service. BIND_AUTO_CREATE keeps the service only while bound, unless
		// it was started elsewhere.
		if (!audioBound && !audioBindRequested)
		{
			// Try to bind to the playback audio service
			audioBindRequested = true;
			Intent audioIntent = new Intent("com.belbedex.ghassanalshorbaji.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect to the download cache service
		if (!cacheServiceBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.belbedex.ghassanalshorbaji.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound && cacheService != null)
		{
			// Select and merge the global cache
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeCache("Podcast_1580206522_d3b01fc1fc_cache.dat");
		}

		// Set up an AudioService receiver to receive updates from the AudioService.
		// This will allow the UI to be updated with the current track and time when the user
		// navigates back to this activity.
		if (audioReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.belbedex.ghassanalshorbaji.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.belbedex.ghassanalshorbaji.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.belbedex.ghassanalshorbaji.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.belbedex.ghassanalshorbaji.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.belbedex.ghassanalshorbaji.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, broadcastFilter);
		}

		// Set up a receiver for FileDownloader
		if (downloadReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.DOWNLOADED");
			broadcastFilter.addAction("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.PROGRESS");
			broadcastFilter.addAction("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
				localBroadcastManager.registerReceiver(downloadReceiver, broadcastFilter);
		}

		// Set up a receiver for AudioCacheService
		if (cacheReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DOWNLOADED");
			broadcastFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.STATUS_CHANGE");
			broadcastFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.ALREADY_IN_CACHE");
			broadcastFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DELETED");
			broadcastFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.CANCELLED");
			broadcastFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.ERROR");
			broadcastFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.LOADED");
			broadcastFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DOWNLOADING");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, broadcastFilter);
		}

		// Update the seek bar
		updateSeekBar();
	}

	private void updateSeekBar()
	{
		// Get the seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// Without a seek bar or bound service nothing is updated, the play and pause buttons
		// included.
		if (seekBar == null || audioService == null) return;


		// Is the current track the current playlist?
		boolean isCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		boolean isCurrentFile = (isCurrentPlaylist && audioService.currentTrackIndex == trackIndex);

		// Show the current time
		if (audioService.isPrepared() && isCurrentFile)
		{
			// The audio service has this track loaded
			seekBar.setMax(audioService.getDuration());

			// Show the current position
			int currentPosition = audioService.getPosition();
			if (currentPosition > 0)
			{
				// Show the current position
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.formatMillis(currentPosition));
			}
			else
			{
				// No progress
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			// Show the total time
			int totalTime = audioService.getDuration();
			if (totalTime > 0)
			{
				setTotalTime(TimeFormatter.formatMillis(totalTime));
			}
			else
			{
				setTotalTime("0:00");
			}

			// Each call while playing posts one update. progressUpdater then reposts itself every
			// 1000 ms.
			if (audioService.isPlaying())
			{
				// Start updating the progress bar
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			// The audio service does not have this track loaded
			AudioItem audioItem = null;
			// When the service is not on this track, the position saved in the cache is shown
			// instead.
			if (playlist != null)
				audioItem = playlist.getItem(trackIndex);
			if (cacheService != null && audioItem != null)
			{
				// Show the progress from the cache
				int progress = cacheService.getProgress(audioItem.url);
				if (progress > 0)
				{
					// The service has progress
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
				else
				{
					// No progress
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else
			{
				// No progress
				seekBar.setProgress(0);
			}
		}

		// Set up an OnSeekBarChangeListener to detect seek bar changes
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags act here. Programmatic setProgress calls pass fromUser false, so
				// position broadcasts never trigger a seek back into the service.
				if (fromUser && audioService != null)
				{
					// User changed the progress by touching the seek bar
					boolean isCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean isCurrentFile = (isCurrentPlaylist && audioService.currentTrackIndex == trackIndex);
					// When another track is loaded, the drag only moves the bar and saves the
					// position. startPlayback later reads it back through getSeekProgress.
					if (isCurrentFile)
						audioService.seekTo(progress);

					// Update the UI
					setCurrentTime(TimeFormatter.formatMillis(progress));

					// Save subsequent seek changes
					if (cacheService != null)
						cacheService.setProgress(getCurrentFile(), progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		// Update the play/pause button visibility
		updateControlButtons(audioService.isPlaying() && isCurrentFile);
	}

	// Show the pause button while playing, otherwise the play button
	private void updateControlButtons(boolean playing)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsLayout == null)
			buttonsLayout = findViewById(R.id.buttons);
		if (buttonsLayout != null)
			buttonsLayout.setOnClickListener(playing ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	private void startBlink()
	{
		// Start blinking the current track time
		if (blinkController != null) blinkController.start();
	}

	private void stopBlink()
	{
		// Stop blinking and leave the current track time visible
		if (blinkController != null && currentTimeText != null)
		{
			blinkController.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Show the last status message
	 */
	private void showStatus(String message)
	{
		// Show the message
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
		{
			totalTimeText.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
		{
			currentTimeText.setText(currentTime);
		}
	}

	/**
	 * Show the specified track onscreen
	 */
	private void showTrack(int newEpisodeIndex)
	{
		// Show the audio item
		if (playlist != null)
		{
			// An out-of-range index, including -1, makes getItem return null. In that case nothing
			// changes and trackIndex keeps its value.
			AudioItem audioItem = playlist.getItem(newEpisodeIndex);
			if (audioItem != null)
			{
				// Set the episode index
				trackIndex = newEpisodeIndex;

				String title = audioItem.title;
				String subtitle = audioItem.description;
				String dateString = "";

				// A date that DateParser cannot read is shown as its raw string. A parsed one
				// becomes a relative span at minute resolution.
				if (audioItem.date != null && audioItem.date.length() > 0)
				{
					Date pubDate = DateParser.parse(audioItem.date);
					Date nowDate = new Date();
					if (pubDate != null)
						dateString = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						dateString = audioItem.date;
				}

				// Set the title
				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(title);

				// Show the track index
				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// The displayed number is 1-based. Index 0 in a 12-item playlist passes 1 and
					// 12 to x_of_y.
					String indexTotal = getString(R.string.x_of_y, trackIndex+1, playlist.size());
					if (trackText != null)
					{
						trackText.setText(indexTotal);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackText != null)
						trackText.setVisibility(View.GONE);
				}

				// Show the date
				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0)
				{
					if (dateText != null)
					{
						dateText.setText(dateString);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Hide the date
					if (dateText != null)
						dateText.setVisibility(View.GONE);
				}

				// Show the description
				TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
				if (descriptionTextView != null)
				{
					// Only null gets the placeholder text. An empty description is shown as is.
					String textToDisplay = (subtitle == null) ? getString(R.string.no_description) : subtitle;
					descriptionTextView.setText(textToDisplay);
				}

				// Show the artist and details
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistLabel = (TextView) findViewById(R.id.artist_text);
				String artistString = audioItem.artist == null ? "" : audioItem.artist;

				if (artistString.length() > 0)
				{
					// Show the artist items
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistLabel != null)
					{
						artistLabel.setText(artistString);
						artistLabel.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Hide the artist items
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistLabel != null)
						artistLabel.setVisibility(View.GONE);
				}

				// Show the current cache status
				updateCacheStatus(audioItem.url);

				// Hide download progress
				CacheItem.CacheStatus cacheStatus = getCacheStatus(audioItem.url);
				// The download bar stays visible only while this file is downloading.
				if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING)
					hideDownloadProgress();

				// Check for progress
				restoreProgress(audioItem.url);

				// The duration here is in seconds and is scaled to milliseconds for the seek bar.
				// For example, 125 gives a maximum of 125000, in line with getDuration.
				if (audioItem.duration > 0)
				{
					// Set the seek time
					String totalTime = TimeFormatter.formatSeconds(audioItem.duration);
					setTotalTime(totalTime);

					// Set the seek maximum
					if (getSeekBar() != null)
						seekBar.setMax(audioItem.duration * 1000);
				}

				// Update the "go to current track" item
				updateGoToTrackItem();

				// Update the cache menu items
				updateMenuItems();

				// Update the playback UI
				syncWithService();

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ActivityUtils.getActivityName(this, activityId)).append(")");
			}
		}
	}

	private void restoreProgress(String filename)
	{
		if (cacheService != null)
		{
			// Use a non-zero progress value from the cache
			int progress = cacheService.getProgress(filename);
			// Zero progress leaves the seek bar as it is rather than resetting it.
			if (progress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}
	}

	private void updateCacheStatus(String filename)
	{
		// Show the status of the current media file
		if (cacheService != null)
		{
			showCacheStatus(cacheService.getStatus(filename));
		}
	}

	private void updateGoToTrackItem()
	{
		// Update the visibility of the "Go to current track" item
		if (goToCurrentTrackItem != null)
		{
			boolean visible = goToCurrentTrackItem.isVisible();

			boolean desiredVisibility =
				(audioService != null &&
					trackIndex != -1 &&
					isPlaylistActive() &&
					!isCurrentTrack());

			if (visible != desiredVisibility)
			{
				goToCurrentTrackItem.setVisible(desiredVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private boolean isCurrentTrack()
	{
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	private void hideDownloadProgress()
	{
		// Hide the download progress bar
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Visibility changes are collected so that the menu is invalidated at most once per call.
	 */
	private void updateMenuItems()
	{
		boolean pendingUpdate = false;

		if (cacheService != null && playlist != null)
		{
			boolean downloadEnabled = false;

			String currentFile = getCurrentFile();

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote())
			{
				if (!cacheService.isCached(currentFile))
				{
					// The current track is remote but is not cached
					downloadEnabled = true;
				}
			}

			if (downloadItem != null)
			{
				// Update the visibility of the download item
				boolean currentVisibility = downloadItem.isVisible();
				// Download is offered only for a remote, uncached file that is not queued,
				// downloading, downloaded or playing.
				boolean desiredVisibility = (downloadEnabled && isCachedOrNot(currentFile));
				if (currentVisibility != desiredVisibility)
				{
					// Update the visibility of the menu item
					downloadItem.setVisible(desiredVisibility);
					pendingUpdate = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				// Update the visibility of the cancel download item
				boolean currentVisibility = cancelDownloadItem.isVisible();
				boolean desiredVisibility = (downloadEnabled && isDownloading(currentFile));
				if (currentVisibility != desiredVisibility)
				{
					// Update the visibility of the menu item
					cancelDownloadItem.setVisible(desiredVisibility);
					pendingUpdate = true;
				}
			}

			if (deleteItem != null)
			{
				// Update the visibility of the delete item
				boolean currentVisibility = deleteItem.isVisible();
				boolean desiredVisibility = cacheService.isCached(getCurrentFile());
				if (currentVisibility != desiredVisibility)
				{
					// Update the visibility of the menu item
					deleteItem.setVisible(desiredVisibility);
					pendingUpdate = true;
				}
			}
		}
		else
		{
			// Hide the cache menu items
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				pendingUpdate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				pendingUpdate = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				pendingUpdate = true;
			}
		}

		// Update the menu item
		if (pendingUpdate)
			supportInvalidateOptionsMenu();
	}

	private boolean isDownloading(String filename)
	{
		if (cacheService == null)
			return false;
		return (cacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING);
	}

	private boolean isQueuedOrDownloading(String filename)
	{
		if (cacheService == null)
			return false;
		CacheItem.CacheStatus status = cacheService.getStatus(filename);
		return (status == CacheItem.CacheStatus.QUEUED ||
			status == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Returns true for any other status, NONE included. It returns false when the cache service is
	 * unbound.
	 */
	private boolean isCachedOrNot(String filename)
	{
		if (cacheService == null)
			return false;
		CacheItem.CacheStatus status = cacheService.getStatus(filename);
		return (status != CacheItem.CacheStatus.QUEUED &&
			status != CacheItem.CacheStatus.DOWNLOADING &&
			status != CacheItem.CacheStatus.DOWNLOADED &&
			status != CacheItem.CacheStatus.PLAYING);
	}

	private String getCurrentFile()
	{
		// Get the current file name
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				return audioItem.url;
		}

		// With no shown track this returns an empty string. Receivers require a non-empty incoming
		// name before comparing, so nothing matches then.
		return "";
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Save screen variables
		super.onSaveInstanceState(outState);
		// -1 is saved when no track is shown.
		outState.putInt(KEY_TRACK, trackIndex);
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

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		// The save request goes out while cacheService is still set, before the unbind below
		// clears it.
		super.onStop();

		// Ask the download cache service to save
		AudioCacheService.requestSave(this, cacheService);

		// Unbind the current audio service
		if (audioBound || audioBindRequested)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		// Unbind from the cache service
		if (cacheServiceBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		// Destroy our audio service receiver
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Destroy our download receiver
		if (downloadReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		// Destroy our download cache receiver
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Release controls
		statusText = null;
		// Clearing seekBar also ends the progressUpdater chain, which stops when seekBar is null.
		// getSeekBar finds it again later.
		seekBar = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Finishes explicitly before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
	{
		// Inflate the context menu
		super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
		// With no cache service or playlist, the menu carries only its title.
		if (contextMenu == null) return;

		// Set the context menu title
		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		// Don't do anything if the menu items aren't available
		if (cacheService == null || playlist == null) return;

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null && item.isRemote() && !cacheService.isCached(getCurrentFile()))
		{
			// Create the download and play item
			if (downloadsEnabled && isCachedOrNot(getCurrentFile()))
			{
				addMenuItem(contextMenu, MENU_DOWNLOAD_AND_PLAY_ITEM, R.string.audio_context_menu_download_and_play);

				// Create the download item
				addMenuItem(contextMenu, MENU_DOWNLOAD_ITEM, R.string.audio_context_menu_download);
			}

			// Create the cancel download item
			if (isQueuedOrDownloading(getCurrentFile()))
				addMenuItem(contextMenu, MENU_CANCEL_DOWNLOAD_ITEM, R.string.audio_context_menu_cancel_download);

			// Create the stream item
			String currentFile = getCurrentFile();
			boolean isDownloading = true;
			if (cacheService != null)
			{
				CacheItem.CacheStatus status = cacheService.getStatus(currentFile);
				// Stream is offered only when the file's status is none of these.
				isDownloading = (status == CacheItem.CacheStatus.STREAMING ||
					status == CacheItem.CacheStatus.DOWNLOADING ||
					status == CacheItem.CacheStatus.DOWNLOADED ||
					status == CacheItem.CacheStatus.PLAYING ||
					status == CacheItem.CacheStatus.PAUSED);
			}
			if (!isDownloading)
				addMenuItem(contextMenu, MENU_STREAM_ITEM, R.string.audio_context_menu_stream);

			// Create a "Pause" item
			if (isCurrentPlaying() && audioService.isPlaying())
				addMenuItem(contextMenu, MENU_PAUSE_ITEM, R.string.audio_context_menu_pause);

			// Create a "Stop" item
			if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItem(contextMenu, MENU_STOP_ITEM, R.string.audio_context_menu_stop);
		}
		else
		{
			if (audioService == null)
			{
				// Create a play item
				if (!isCurrentPlaying() || !audioService.isPlaying())
					addMenuItem(contextMenu, MENU_PLAY_ITEM, R.string.audio_context_menu_play);
			}
			else
			{
				// Create a play item
				if (!isCurrentPlaying() || !audioService.isPlaying())
					addMenuItem(contextMenu, MENU_PLAY_ITEM, R.string.audio_context_menu_play);

				// Create a pause item
				if (isCurrentPlaying() && audioService.isPlaying())
					addMenuItem(contextMenu, MENU_PAUSE_ITEM, R.string.audio_context_menu_pause);

				// Create a stop item
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(contextMenu, MENU_STOP_ITEM, R.string.audio_context_menu_stop);
			}
		}

		// Rewind is offered only when the bar shows progress past zero.
		if (seekBar != null && seekBar.getProgress() > 0)
		{
			// Allow the user to rewind the current file to 00:00
			addMenuItem(contextMenu, MENU_REWIND_ITEM, R.string.audio_context_menu_rewind);
		}

		if (cacheService.isCached(getCurrentFile()))
		{
			// Create the delete item
			addMenuItem(contextMenu, MENU_DELETE_ITEM, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Perform a context menu item
		Intent downloadIntent;
		// Cases that break fall through to the analytics call at the end. Cases that return skip
		// it.
		switch (menuItem.getItemId())
		{
			case MENU_STREAM_ITEM:
				startPlayback(PlayMode.STREAM);
				break;
			case MENU_DOWNLOAD_AND_PLAY_ITEM:
			{
				// Download and play the item
				if (playlist != null)
				{
					AudioItem currentAudioItem = playlist.getItem(trackIndex);
					if (currentAudioItem != null)
					{
						// Create a playback intent
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = Podcast_1580206522_d3b01fc1fc.buildPlayPendingIntent(Podcast_1580206522_d3b01fc1fc_Episode.this,
																										playlist,
																										trackIndex,
																										currentAudioItem.title,
																										requestCode);

						// Play this track after it downloads
						if (cacheService != null)
						{
							// Download via the service
							cacheService.download(getCurrentFile(), false, true, playIntent);
							break;
						}

						// Download using the service
						downloadIntent = new Intent("com.belbedex.ghassanalshorbaji.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI", getCurrentFile());
						downloadIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.AUTOPLAY_INTENT", playIntent);
						startService(downloadIntent);
						break;
					}
				}
				// This is reached only when there is no playlist or no item at trackIndex.
				return true;
			}
			case MENU_DOWNLOAD_ITEM:

				// Download the current file
				if (cacheService != null)
				{
					// Download the file using the cache service
					cacheService.download(getCurrentFile(), false);
					return true;
				}

				// Download using the service
				downloadIntent = new Intent("com.belbedex.ghassanalshorbaji.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI", getCurrentFile());
				downloadIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.AUTOPLAY", false);
				startService(downloadIntent);
				return true;
			case MENU_PLAY_ITEM:
				startPlayback(playMode);
				break;
			case MENU_PAUSE_ITEM:
				if (isCurrentPlaying())
					pausePlayback();
				return true;
			case MENU_STOP_ITEM:
				// Stop is sent only while the service holds this playlist, whichever of its tracks
				// is playing.
				if (isPlaylistActive())
				{
					downloadIntent = new Intent("com.belbedex.ghassanalshorbaji.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(downloadIntent);
				}
				return true;
			case MENU_REWIND_ITEM:
				// Start the current track playing at 0:00.
				if (isPlaylistActive())
				{
					// Set the audio service position to 0
					audioService.seekTo(0);

					if (cacheService != null && playlist != null)
					{
						// Save the rewound position
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							cacheService.setProgress(audioItem.url, 0);
					}

					if (getSeekBar() != null && isCurrentPlaying())
					{
						// Change the UI progress to 0
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case MENU_DELETE_ITEM:
				// Delete the cache item
				if (cacheService != null)
				{
					cacheService.deleteCache(getCurrentFile());
					return true;
				}

				Intent intent = new Intent("com.belbedex.ghassanalshorbaji.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI", getCurrentFile());
				startService(intent); // Dispatch the command to the service
				return true;
			case MENU_CANCEL_DOWNLOAD_ITEM:
				// Cancel an in-progress download
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}

		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * True when the service holds this playlist and is on this track. It says nothing about
	 * whether audio is playing.
	 */
	private boolean isCurrentPlaying()
	{
		if (audioService != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist != null && playlist.isSamePlaylist(servicePlaylist))
			{
				return (audioService.currentTrackIndex == trackIndex);
			}
		}

		return false;
	}

	private boolean isPlaylistActive()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	// Create a menu item if it isn't found
	private static void addMenuItem(ContextMenu contextMenu, int menuItem, int textId)
	{
		// The lookup skips an ID that is already present, so one menu build never lists an item
		// twice.
		MenuItem foundItem = contextMenu.findItem(menuItem);
		if (foundItem == null)
			contextMenu.add(Menu.NONE, menuItem, Menu.NONE, textId);
	}

    /**
     * The bar is looked up lazily because onStop clears the field.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
	 * Broadcast receiver for the audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Every action handled here must also be added to the filter built in onStart, or it
			// never arrives.
			if ("com.belbedex.ghassanalshorbaji.broadcast.STATE_CHANGED".equals(action))
			{
				// Receive state broadcast
				final String stateString = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.STATE");
				int playerType = intent.getIntExtra("com.belbedex.ghassanalshorbaji.extra.PLAYER_TYPE", 0);

				// Get the current item
				AudioItem currentPositionItem = intent.getParcelableExtra("com.belbedex.ghassanalshorbaji.extra.CURRENT_ITEM");

				// A broadcast counts for this screen only with player type 2 and when the
				// playlist's current item is the shown track. A missing type defaults to 0 and
				// fails the check.
				if (playerType == 2 &&
					playlist != null &&
					currentPositionItem != null &&
					playlist.getCurrentIndex() == trackIndex &&
					currentPositionItem.isSameItem(playlist.getCurrentItem()))
				{
					// Turn play/pause button visibility on or off
					AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateString);
					updateControlButtons(audioState == AudioService.PlaybackState.Playing);

					if (audioState == AudioService.PlaybackState.Playing)
					{
						// Check for progress
						updateSeekBar();

						stopBlink();

						CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
						showCacheStatus(status);
					}
					else if (audioState == AudioService.PlaybackState.Paused)
					{
						// Blink the current track time
						startBlink();

						// Show paused status
						CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
						showCacheStatus(status);
					}
					else if (audioState == AudioService.PlaybackState.Stopped)
					{
						// Reset the progress
						resetProgress();

						stopBlink();

						// Show stopped status
						CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
						showCacheStatus(status);
					}
					else if (audioState == AudioService.PlaybackState.Preparing)
					{
						stopBlink();

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isRemote())
							{
								boolean isCached = (cacheService != null && cacheService.isCached(audioItem.url));
								if (!isCached)
								{
									// Show buffering status
									String buffering = getString(R.string.buffering);
									showStatus(buffering);
								}
							}
						}
					}

					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
					{
						updateGoToTrackItem();
					}
				}
				else
				{
					// Another track changed state, so reset this one
					resetProgress();
					updateControlButtons(false);
					stopBlink();
				}
			}
			else if ("com.belbedex.ghassanalshorbaji.broadcast.POSITION_CHANGED".equals(action))
			{
				// Show the current playback position, if this is the current file
				String filename = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FILE");
				// Each position broadcast is also cached, so restoreProgress resumes here after
				// the screen is recreated.
				if (isCurrentFile(filename))
				{
					int position = intent.getIntExtra("com.belbedex.ghassanalshorbaji.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}

					// Store the current position in the cache
					if (cacheService != null)
						cacheService.setProgress(filename, position);
				}
			}
			else if ("com.belbedex.ghassanalshorbaji.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update
            }
			else if ("com.belbedex.ghassanalshorbaji.broadcast.TRACK_CHANGED".equals(action))
			{
				// Show the new track if it is the current playlist track
				int trackIndex = intent.getIntExtra("com.belbedex.ghassanalshorbaji.extra.TRACK_INDEX", -1);
				// The local trackIndex shadows the field, so the qualified name refers to the
				// field. An extra of -1 reaches showTrack, which ignores it.
				if (trackIndex != Podcast_1580206522_d3b01fc1fc_Episode.this.trackIndex && isPlaylistActive())
				{
					// Track has changed, so show the new track onscreen
					showTrack(trackIndex);
				}
			}
			else if ("com.belbedex.ghassanalshorbaji.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
				{
					// Show the error
					showCacheStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Broadcast receiver for file downloader receiver
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Download progress has changed. See if we're downloading the current file.
				String filename = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
				if (filename != null &&
					filename.length() > 0 &&
					filename.equals(getCurrentFile()))
				{
					// Show the download bytes
					long progressBytes = intent.getLongExtra("com.belbedex.ghassanalshorbaji.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.belbedex.ghassanalshorbaji.extra.TOTAL_BYTES", 0);
					// A total of 0 means the length is unknown. Only the byte count is shown, and
					// the progress bar is left untouched.
					if (totalBytes > 0)
					{
						// Show the current progress as bytes
						String status = TimeFormatter.formatProgress(context,
															progressBytes,
															totalBytes,
															context.getString(R.string.downloading_x_of_y_bytesize));
						showStatus(status);

						// Byte counts are converted to progress units because ProgressBar takes
						// int values.
						int progressUnits = TimeFormatter.toProgressUnits(progressBytes);
						int totalUnits = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalUnits);
							downloadProgress.setProgress(progressUnits);
							// The bar hides itself once progress reaches the total.
							downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						String status = TimeFormatter.formatBytes(context,
															progressBytes,
															context.getString(R.string.downloading_x_bytesize));
						showStatus(status);
					}

					// Update the download item
					updateMenuItems();
				}
			}
			else if ("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Download was cancelled. See if the current file was cancelled.
				String filename = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
				if (filename != null &&
					filename.length() > 0 &&
					filename.equals(getCurrentFile()))
				{
					// Show the cancellation status
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					// The bar is hidden once the download of the shown file is cancelled.
					hideDownloadProgress();

					// Update the download item
					updateMenuItems();
				}
			}
			else if ("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.ERROR".equals(action))
			{
				// See if the current file had an error downloading.
				String filename = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
				if (filename != null &&
					filename.length() > 0 &&
					filename.equals(getCurrentFile()))
				{
					// Show the error
					String errorMessage = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						showStatus(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						// Show the downloading error status
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					}

					// Hide the download progress
					hideDownloadProgress();

					// Update the download item
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Utility method that returns the cache status for a filename
	 */
	private CacheItem.CacheStatus getCacheStatus(String filename)
	{
		// Return the cache status for this file
		if (cacheService != null)
			return cacheService.getStatus(filename);
		// NONE when unbound. This makes showTrack hide the download bar.
		return CacheItem.CacheStatus.NONE;
	}

    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Reset the song progress
        if (seekBar != null)
            seekBar.setProgress(0);

        // Set the playback time
        setCurrentTime("0:00");
    }

    private boolean isCurrentFile(String filename)
	{
		return (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()));
	}

    /**
     * NONE falls back to the default. With no service and a PLAYING default the result is PLAYING,
     * while a DOWNLOADED entry stays DOWNLOADED.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String currentFile, CacheItem.CacheStatus defaultStatus)
    {
        CacheItem.CacheStatus status;
        if (cacheService != null)
            status = cacheService.getStatus(currentFile);
        else
            status = CacheItem.CacheStatus.NONE;

        return (status != CacheItem.CacheStatus.NONE) ? status : defaultStatus;
    }

    // Save a status in the cache, together with the playback position if known
    private void saveCacheStatus(String filename, CacheItem.CacheStatus status)
    {
        if (filename != null && cacheService != null && playlist != null)
        {
            int position;
            if (audioService != null)
                position = audioService.getPosition();
            else
                position = -1;

            // -1 marks an unknown position because the audio service is unbound. Only the status
            // is stored then.
            if (position != -1)
            {
                cacheService.setProgress(filename, position, status);
                return;
            }
            cacheService.setStatus(filename, status);
        }
    }

    /**
     * The branches here mirror the STATE_CHANGED handling in AudioServiceReceiver, so both need to
     * change together.
     */
    private void syncWithService()
	{
		if (audioService == null) return;

		// Show the play/pause button
		boolean isPlaying = (audioService.isPlaying());
		updateControlButtons(isPlaying);

		// Show the current playback status
		AudioService.PlaybackState currentState = audioService.getState();

		if (currentState == AudioService.PlaybackState.Playing)
		{
			// Check for progress
			updateSeekBar();

			stopBlink();

            CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
			showCacheStatus(status);
		}
		else if (currentState == AudioService.PlaybackState.Paused)
		{
			// Blink the current track time
			startBlink();

			// Show paused status
			CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
			showCacheStatus(status);
		}
		else if (currentState == AudioService.PlaybackState.Stopped)
		{
            resetProgress();

            stopBlink();

            CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
			showCacheStatus(status);
		}
		else if (currentState == AudioService.PlaybackState.Preparing)
		{
			stopBlink();

			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote())
				{
					boolean isCached = (cacheService != null && cacheService.isCached(audioItem.url));
					if (!isCached)
					{
						// Show buffering status
						String buffering = getString(R.string.buffering);
						showStatus(buffering);
					}
				}
			}
		}
	}

    private void showCacheStatus(CacheItem.CacheStatus status)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			// Stopped and ready states clear the text instead of showing a label.
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
			{
				// Do not show the reset states
				statusText.setText("");
			}
			else
			{
				// Show the current status text
				statusText.setText(status.getLabel(this));
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.LOADED".equals(action))
			{
				// See if this filename is the same
				final String sourcePath = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FILENAME");
				// These two names must stay the same as the ones passed to selectCache and
				// mergeCache. Otherwise a finished load never refreshes the menu items.
				if (sourcePath != null &&
					((sourcePath.equals("audio_cache.dat") ||
						(sourcePath.equals("Podcast_1580206522_d3b01fc1fc_cache.dat")))))
				{
					updateMenuItems();
				}
			}
			else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// Get the current filename
				String currentFile = getCurrentFile();

				// Get the downloading filename
				String fromUri = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(currentFile))
				{
					// Enable or disable the delete button
					updateMenuItems();
				}
			}
			else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.belbedex.ghassanalshorbaji.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Get the current filename
				String currentFile = getCurrentFile();

				// Get the downloaded filename
				String fromUri = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
				// DOWNLOADED and ALREADY_IN_CACHE are handled the same way for the shown file.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(currentFile))
				{
					// Hide the download progress
					hideDownloadProgress();

					// Enable or disable the delete button
					updateMenuItems();

					// Show the download status
					showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

					// Save the downloaded status
					saveCacheStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
				}
			}
			else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DELETED".equals(action))
			{
				// Get the current filename
				String currentFile = getCurrentFile();

				// Get the deleted filename
				String fromUri = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(currentFile))
				{
					// Show the delete status
					showStatus(context.getString(R.string.status_deleted));
					// The deleted message stays up for 4500 ms. Then the line returns to the
					// playback or cache status.
					if (uiHandler != null)
					{
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run()
							{
								if (audioService != null)
								{
									// See if the audio service is playing or paused
									if (audioService.isPlaying())
									{
										// Show the playing status
										showCacheStatus(CacheItem.CacheStatus.PLAYING);
									}
									else if (audioService.isPaused())
									{
										// Show the paused status
										showCacheStatus(CacheItem.CacheStatus.PAUSED);
									}
									else
									{
										// Show the current status for this file
										if (cacheService != null)
										{
											CacheItem.CacheStatus status = cacheService.getStatus(getCurrentFile());
											showCacheStatus(status);
										}
									}
								}
								else
								{
									// Show the current status for this file
									if (cacheService != null)
									{
										CacheItem.CacheStatus status = cacheService.getStatus(getCurrentFile());
										showCacheStatus(status);
									}
								}

								// Update the cache menu items
								updateMenuItems();
							}
						}, 4500);
					}

					// Show the delete status
					Toast.makeText(Podcast_1580206522_d3b01fc1fc_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// See if the current file was cancelled
				String fromUri = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					// Show the cancellation status
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);

					// Enable or disable the delete button
					updateMenuItems(); // Update menu items
				}
			}
			else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.ERROR".equals(action))
			{
				// See if the current file had an error downloading
				String fromUri = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					// Show the error
					String errorMessage = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						showStatus(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						// Show the error status
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					}

					// Enable or disable the delete button
					updateMenuItems();
				}
			}
			else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// See if the current file's status changed
				String fromUri = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					// Switch the status
					String stringValue = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.STATUS");
					if (stringValue != null)
					{
						// The STATUS extra must be the exact name of a CacheStatus constant, or
						// valueOf throws.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(stringValue);

						// Update the status
						showCacheStatus(status);

						// Update the cache menu items
						updateMenuItems();
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1580206522_d3b01fc1fc_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent check is delegated to the shared ParentChecker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		// Inflate the layout
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Get the ad and start it loading
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
	{
		// A swatch of -1 leaves the header colours as they are. The button tint is still applied,
		// and a title colour of -1 selects the theme default.
		if (swatchColor != -1)
		{
			// Set the saved color
			toolbarColor = swatchColor;

			// Adjust the header background to match the new bar color
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (headerLayout != null) headerLayout.setBackgroundColor(toolbarColor);

			headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) headerLayout.setBackgroundColor(toolbarColor);
		}

		// Set the button tint based on the swatch
		applyTintColor(titleColor);
	}

	private void applyTintColor(int swatchColor)
	{
		// -1 means use the toolbar theme's text colour. When no toolbar theme resolves, tintColor
		// keeps its current value.
		if (swatchColor == -1)
		{
			// Use the default toolbar theme color
			int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, toolbarThemeId));
				tintColor = swatchColor;
			}
		}
		else
		{
			// Set the button tint based on the swatch
			tintColor = swatchColor;
		}

		// Tint the play button icon
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		// Tint the pause button icon
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(tintColor);

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(tintColor);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(tintColor);

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(tintColor);

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(tintColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();

		// Inflate the options menu
		mi.inflate(R.menu.podcast_episode_options_menu, menu);

		// Save the "Go to current track" item
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		// Save the download item
		downloadItem = menu.findItem(R.id.download);

		// Save the cancel download item
		cancelDownloadItem = menu.findItem(R.id.cancel_download);

		// Save the delete item
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				// Always show the item in the app bar
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				MenuItem shareItemInActionBar = menu.findItem(R.id.share);
				shareItemInActionBar.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// Replace the drawable with a black one
				shareItemInActionBar.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			// Remove the share menu item
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(mi, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (goToCurrentTrackItem != null)
		{
			if (playlist == null || audioService == null)
			{
				goToCurrentTrackItem.setVisible(false);
			}
			else
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				// Go-to-current is shown only when the service holds this playlist and its current
				// index differs from the shown one.
				goToCurrentTrackItem.setVisible(isCurrentPlaylist && currentIndex != -1 && currentIndex != trackIndex);
			}
		}

		// downloadsEnabled gates the cache items here and in the context menu. updateMenuItems
		// does not check it.
		if (downloadsEnabled && cacheService != null && playlist != null)
		{
			// Show the appropriate menu items
			String currentFile = getCurrentFile();
			boolean isDownloadable = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !cacheService.isCached(currentFile))
				isDownloadable = true;

			if (downloadItem != null)
			{
				// Set the visibility of the download menu item
				downloadItem.setVisible(isDownloadable && isCachedOrNot(currentFile));
			}

			if (cancelDownloadItem != null)
			{
				// Set the visibility of the cancel download menu item
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
			}

			if (deleteItem != null)
			{
				// Set the visibility of the delete menu item
				deleteItem.setVisible(isDownloadable && cacheService.isCached(getCurrentFile()));
			}
		}
		else
		{
			// Hide the appropriate menu items
			if (downloadItem != null)
			{
				// Set the visibility of the download menu item
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null)
			{
				// Set the visibility of the cancel download menu item
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null)
			{
				// Set the visibility of the delete menu item
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();
		Intent intent;
		// Cases that break launch the prepared intent at the end. The others return directly.
		switch (id)
		{
			case R.id.preferences:
				// Open the preferences window
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.goto_current_track:
			{
				// Go to the current track
				String message;
				if (playlist != null)
				{
					int newEpisodeIndex = playlist.getCurrentIndex();
					if (newEpisodeIndex != -1)
					{
						// A track is current, so show it
						showTrack(newEpisodeIndex);
						return true;
					}
					else
					{
						// No current track
						message = getString(R.string.no_current_track);
					}
				}
				else
				{
					// No playlist is active
					message = getString(R.string.error_no_playlist);
				}
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.rewind:
				// Start the current track playing at 0:00.
				if (isPlaylistActive())
				{
					// Set the audio service position to 0
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						// Save the rewound position
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							cacheService.setProgress(audioItem.url, 0);
					}

					if (getSeekBar() != null && isCurrentPlaying())
					{
						// Change the UI progress to 0
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.stop:
				if (isPlaylistActive())
				{
					// Stop the audio service
					Intent audioIntent = new Intent("com.belbedex.ghassanalshorbaji.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(audioIntent);
				}
				return true;
			case R.id.download:
				// Download the current file
				if (cacheService != null)
				{
					// Download via the service
					cacheService.download(getCurrentFile(), false);
				}
				else
				{
					// Download using the service
					Intent downloadIntent = new Intent("com.belbedex.ghassanalshorbaji.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case R.id.cancel_download:
				// Cancel the download of the current file
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.delete:
				// Delete the current file
				if (cacheService != null)
				{
					// Delete via the service
					cacheService.deleteCache(getCurrentFile());
				}
				else
				{
					// Delete using the service
					Intent deleteIntent = new Intent("com.belbedex.ghassanalshorbaji.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				return true;
			case R.id.share:
			{
				// Build the text to share
				String shareText = "";
				String shareSubject = getTitle().toString();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Add the artist, album, and date info
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String releaseDate = audioItem.date;

						boolean artistPresent = (artist != null && artist.length() > 0);
						boolean albumPresent = (album != null && album.length() > 0);
						boolean datePresent = (releaseDate != null && releaseDate.length() > 0);
						// The title becomes, for example, "Ep 3 (A, B, date)". The date is
						// appended only when DateParser reads it.
						if (artistPresent || albumPresent || datePresent)
						{
							// Create an artist and album title
							title += " (";
							if (artistPresent)
							{
								title += artist;
								if (albumPresent)
									title += ", " + album;
								if (datePresent)
								{
									// See if the date on the album is in the standard format
									Date date = DateParser.parse(releaseDate);
									if (date != null)
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else if (albumPresent)
							{
								title += album;
								if (datePresent)
								{
									// See if the date on the album is in the standard format
									Date date = DateParser.parse(releaseDate);
									if (date != null)
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else if (datePresent)
							{
								// See if the date on the album is in the standard format
								Date date = DateParser.parse(releaseDate);
								if (date != null)
									title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
							title += ")";
						}
						shareText = title + " " + audioItem.url;
					}
					// The subject is replaced by the built share text whenever a playlist exists.
					shareSubject = shareText;
				}

				// Launching the Share intent
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The subject is wrapped in the listening_to string before sharing.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareSubject));
				break;
			}
			default:
				return super.onOptionsItemSelected(item);
		}

		startActivity(intent);
		return true;
	}

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Polling continues only while playing. A paused service gets one last position update
			// and no further post.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				// Is the current track the current playlist?
				boolean isCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean isCurrentFile = (isCurrentPlaylist && audioService.currentTrackIndex == trackIndex);
				if (isCurrentFile)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition > 0)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatMillis(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
}
