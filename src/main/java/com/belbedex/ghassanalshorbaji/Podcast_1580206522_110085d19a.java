/*
 * Runs a podcast episode list screen. The playlist is either built straight from resource arrays
 * or loaded and expanded by the playlist manager service, then shown in a RecyclerView. Playback
 * goes through an audio service and downloads through an audio cache service; both are bound in
 * onStart and unbound in onStop. The service fields, the playlist field and the adapter are shared
 * by click handlers, context menu actions, four local broadcast receivers and the background
 * UpdateCacheTask. cacheService is cleared in onStop, while audioService keeps its last value
 * until onDestroy. Ringtone actions pass a write-settings check and then a storage permission
 * check, holding the request code and track index in fields between steps.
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

/**
 * The activity itself is the listener for player button clicks, row clicks, context menu creation
 * and the playlist adapter's callbacks. It is handed to the PlaylistAdapter constructor in
 * refreshTrackList.
 */
public class Podcast_1580206522_110085d19a extends AndromoActivity implements
		View.OnClickListener,
		ListCallbacks.ItemClickListener,
		ListCallbacks.ContextMenuListener,
		PlaylistAdapter.TrackAdapterSelectListener,
		PlaylistAdapter.TrackAdapterMenuListener {

	/**
	 * Asks the shared static ParentChecker whether the parent screen can be reached, passing this
	 * activity and the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {

		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Parent class names come from a string array resource, so the list of possible parents is
	 * data rather than code.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Static, so the checker is created once when the class is initialized and is shared by every
	 * instance.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1580206522_110085d19a_activity_title);
	}

	/**
	 * Builds the analytics event name by lower-casing the type and appending a suffix: "Podcast"
	 * becomes "podcast", giving "podcast_event".
	 */
	private static String getAnalyticsEvent() {
		return "Podcast".toLowerCase() + "_" + "event";
	}

	/**
	 * PLAYLIST_ID is the folder name plus a fixed suffix, so it reads
	 * "Podcast_1580206522_110085d19a/podcast_playlist_1". It is the id set on the playlists built
	 * in expandPlaylist and onCreate.
	 */
	private static final String PLAYLIST_FOLDER = "Podcast_1580206522_110085d19a";
	private static final String PLAYLIST_ID = PLAYLIST_FOLDER + "/podcast_playlist_1";
	/**
	 * FILENAME names the playlist file that the manager service is asked to load, save and expand
	 * into. It is also packed into the load intent given to the audio service.
	 */
	private static final String FILENAME = "Podcast_1580206522_110085d19a_playlist.json";
	/**
	 * Fully qualified class name handed to the playlist builder as itemClassName in both build
	 * paths.
	 */
	private static final String GENERATED_AUDIO_ITEM_CLASS = "com.belbedex.ghassanalshorbaji.Podcast_1580206522_110085d19a_Episode";
	/**
	 * Name of the second cache file that the cache service merges after selecting
	 * "audio_cache.dat". A cache LOADED broadcast for either name reruns the cache reconciliation.
	 */
	private static final String POSITION_PREF_NAME = "Podcast_1580206522_110085d19a_cache.dat";

	/**
	 * Last status or error text shown in the title view. It is saved in onSaveInstanceState and
	 * shown again in onCreate, so an error message survives recreation.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioCacheService cacheService;

	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	private UpdateCacheTask cacheUpdateTask;

	/**
	 * Track info dialog state: trackInfoView is the inflated layout of dialog 2, and the string
	 * fields hold its sections. Everything except the view and the task is written to the saved
	 * state and read back in onCreate, so the dialog can be refilled after recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	InfoTask trackInfoTask;

	/**
	 * True from the moment dialog 2 is shown until its OK button or a cancel. It decides whether
	 * onPrepareDialog fills the views and whether the scroll offset is saved.
	 */
	boolean trackInfoShowing;

	/**
	 * Static, so its value is shared by every instance of this activity. The download and
	 * download-and-play context menu entries appear only while it is true.
	 */
	static private boolean downloadAllowed;
	/**
	 * Stays -1 until onCreate looks the id up. It names the activity in the fallback share text.
	 */
	int activityId = -1;

	/**
	 * cacheStarted is set when onStart requests the bind, and cacheBound when the connection
	 * arrives. onStop unbinds when either is set, which also releases a bind still pending, and
	 * then resets both.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	private int toolbarColor;

	/**
	 * Holds a ringtone request across the permission dialogs and the write-settings screen. The
	 * code is 1, 2 or 3 for ringtone, notification or alarm sound, and -1 in both fields means
	 * nothing is pending. The paths that finish or abandon a request reset both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;

	/**
	 * Overwritten from the podcast preferences in each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	private Toast toast = null;
	private int pendingSeek = -536870913;

	private int lastPosition = -536870913;

	/**
	 * serviceStarted marks that a bind or play request went out, and serviceBound that the
	 * connection arrived. onStart binds only when both are false; onStop unbinds when either is
	 * true and then clears both.
	 */
	private boolean serviceBound = false;

	private boolean serviceStarted = false;

	/**
	 * Gate the ringtone, notification and alarm cases in onContextItemSelected. Each case does
	 * nothing while its flag is false.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	/**
	 * contextShareEnabled adds and handles the share entry in the context menu. shareMenuEnabled
	 * keeps the share item in the options menu, which is removed otherwise.
	 */
	private boolean contextShareEnabled = false;
	private boolean shareMenuEnabled = false;

	/**
	 * When true and no autoPlayTrack is set, the first track is played once the service and the
	 * playlist are both available. refreshTrackList and the audio connection clear it after one
	 * attempt.
	 */
	private boolean pendingAutoPlay;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Playlist playlist;

	private CacheController cacheStateSource;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;

	/**
	 * True when the track arrays call for expansion by the playlist manager. Then the list is
	 * loaded or expanded through that service instead of being built from resources, and onRestart
	 * and onStop reload or save it.
	 */
	private boolean playlistExpandable;

	/**
	 * refreshNeeded keeps the refresh item in the options menu. refreshAnimating records a request
	 * to animate that arrived before the menu existed; onCreateOptionsMenu replays it. Both are
	 * saved across recreation.
	 */
	private boolean refreshNeeded;
	private boolean refreshAnimating;

	private boolean titleVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it,
	 * such as those from the info task callbacks, run where dialogs may be touched.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when absent. It takes
	 * priority over pendingAutoPlay and is reset to -1 after one attempt.
	 */
	private int autoPlayTrack = -1;

	// Toggles the elapsed time label on and off so that it blinks.
	private BlinkScheduler blinkTask = new BlinkScheduler(new Runnable() {

		@Override
		public void run() {

			if (currentTimeView != null) {

				if (titleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				titleVisible = ! titleVisible;
			}
		}
	});

	// Updates the seek bar and elapsed time, once a second while playing.
	private Runnable seekUpdater = new Runnable() {

		@Override
		public void run() {

			if (audioService != null) {

				if (seekBar != null) {

					// getPosition returns -1 when no position is known. In that case the bar still
					// receives -1 and the label shows "0:00".
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.formatMillis(position));
					}
					else {
						seekBar.setProgress(position);
						showCurrentTime("0:00");
					}

					// The runnable reposts itself one second later only while playing. The loop
					// therefore ends by itself on pause or stop, and must be posted again to
					// restart.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Wraps the play intent in a service PendingIntent. With flags 0, the system hands back any
	 * existing PendingIntent whose intent matches in action, data and component, ignoring extras.
	 * Callers therefore pass a fresh request code so each track keeps its own extras.
	 */
	static PendingIntent createPlayPendingIntent(final Context context,
												 final Playlist playlist,
												 final int trackIndex,
												 final String title,
												 final int requestCode) {

		return PendingIntent.getService(
				context,
				requestCode,
				buildPlayIntent(context, playlist, trackIndex, title),
				0);
	}

	/**
	 * Builds a PLAY intent for AudioService. It carries the track index, player type 2, the
	 * playlist id when a playlist is given, and the manager's action prefix. A title is added only
	 * when non-empty, along with a PendingIntent that starts a load of FILENAME by the playlist
	 * manager.
	 */
	static private Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex,
										  final String title) {

		Intent intent = new Intent("com.belbedex.ghassanalshorbaji.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra("com.belbedex.ghassanalshorbaji.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.belbedex.ghassanalshorbaji.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			intent.putExtra("com.belbedex.ghassanalshorbaji.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("com.belbedex.ghassanalshorbaji.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast_1580206522_110085d19a_PlaylistManager.getActionPrefix());

		if (title != null && ! title.isEmpty()) {
			intent.putExtra("com.belbedex.ghassanalshorbaji.extra.TITLE", title);
		}

		Intent loadIntent = Podcast_1580206522_110085d19a_PlaylistManager.createLoadIntent(context, FILENAME);
		// RequestCodes.next gives a new request code, so each load PendingIntent stays separate
		// instead of matching an earlier one with the same intent.
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);

		intent.putExtra("com.belbedex.ghassanalshorbaji.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

		return intent;
	}

	/**
	 * Builds share text of the form "title (album, artist, date) url" inside the listening_to
	 * string, leaving out empty parts. The parentheses are dropped when album, artist and date are
	 * all empty. For title "Ep 1", no album, artist "Ann", no date and url "a.mp3", the inner text
	 * is "Ep 1 (Ann) a.mp3". Without a title only the url is used, and a null item gives empty
	 * inner text.
	 */
	private String describeItem(final AudioItem item) {

		String text = "";

		if (item != null) {

			String title = item.title;

			if (title != null && title.length() > 0) {

				text = title;

				String album = item.album;
				String artists = item.artist;
				String dateString = item.date;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtists = artists != null && artists.length() > 0;
				boolean hasDate = dateString != null && dateString.length() > 0;

				if (hasAlbum || hasArtists || hasDate) {

					text += " (";

					if (hasAlbum) {

						text += album;

						if (hasArtists) {
							text += ", " + artists;
						}

						if (hasDate) {
							// Dates go through DateParser and are formatted as an abbreviated date
							// for the device locale, with no time of day.
							Date date = DateParser.parse(dateString);
							text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasArtists) {

						text += artists;

						if (hasDate) {
							Date date = DateParser.parse(dateString);
							text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasDate) {
						Date date = DateParser.parse(dateString);
						text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}

					text += ")";
				}

				// The non-empty title makes this always true, so the url is separated by one
				// space.
				if (text.length() > 0) {
					text += " ";
				}

				text += item.url;
			}
			else {

				String fileName = item.url;

				if (fileName != null && fileName.length() > 0) {
					text = item.url;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Runs a ringtone request once writing to external storage is allowed. If the permission is
	 * already granted it acts at once: code 1 sets a ringtone, 2 a notification sound, 3 an alarm
	 * sound, and the pending fields are then cleared. Otherwise the permission is requested, after
	 * an explanation dialog when the system says one should be shown, and the answer arrives in
	 * onRequestPermissionsResult.
	 */
	private void ensureStoragePermission(int requestCode, int trackIndex) {

		// Stored before any dialog appears, because the dialog listeners and the permission result
		// read these fields rather than the parameters.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(
						getString(R.string.file_save_permission_request),

						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {

										// Requests with the stored code, so the result arrives
										// under the same 1, 2 or 3 that onRequestPermissionsResult
										// switches on.
										ActivityCompat.requestPermissions(Podcast_1580206522_110085d19a.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);

										break;
									}

									// Cancel or any other button drops the request, as does
									// backing out of the dialog below.
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},

						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {

								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {

				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else {

			switch (requestCode) {

				case 1: {
					setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: {
					setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {
					setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load FILENAME, passing the maximum age along. The
	 * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter makes
	 * the receiver expand the playlist instead.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		Intent intent = new Intent("com.belbedex.ghassanalshorbaji.Podcast_1580206522_110085d19a.PlaylistManager.action.LOAD",
				null, this, Podcast_1580206522_110085d19a_PlaylistManager.class);
		intent.putExtra("com.belbedex.ghassanalshorbaji.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.belbedex.ghassanalshorbaji.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Shows the track info dialog for an item once its info task reports. Clearing trackInfoTask
	 * and trackInfoItem first means a later cancel of the progress dialog finds no task to cancel.
	 * The rest is posted to the handler, which removes progress dialog 3, fills the fields that
	 * onPrepareDialog reads, and shows dialog 2.
	 */
	private void beginTrackInfo(final AudioItem item, final ListenerStats stats) {

		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {

			handler.post(new Runnable() {

				@Override
				public void run() {

					removeDialog(3);

					String shoutcast = "";

					// With real stats, the stream title is appended to the title after a blank
					// line. The shoutcast section then lists status, listeners, peak, maximum and
					// bitrate, one per line. With none or null stats the title is used alone, and
					// the empty shoutcast text hides that section.
					if (stats != null && stats != ListenerStats.none()) {

						final String lineSeparator = System.getProperty("line.separator");

						trackInfoTitle = stats.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator
								+ stats.getStreamTitle() : item.title;

						shoutcast = getString(stats.online != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline)
								+ lineSeparator +
								getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, stats.bitrate);
					}
					else {

						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are always emptied, so onPrepareDialog hides those
					// three sections for every item shown through here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A fresh dialog starts at the top; only a restored dialog uses a saved
					// offset.
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);

					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Applies a repeat mode to the service and to the in-memory playlist, and stores its name
	 * under "REPEAT_MODE" in the shared preferences file; commit writes synchronously. A non-empty
	 * message is shown in one reused toast, so quick taps replace its text instead of stacking. A
	 * null message, as sent from the options menu, shows nothing.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {

		if (audioService != null) {

			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {

			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getSharedPreferences("com.belbedex.ghassanalshorbaji.SoundBoardActivity", MODE_PRIVATE);

		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {

			if (message != null && message.length() > 0) {

				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Shows a two-button dialog that sends both OK and Cancel to the same click listener, which
	 * tells them apart by the button argument. Backing out goes to the cancel listener.
	 */
	private void showPermissionDialog(final String message,
									  final DialogInterface.OnClickListener listener,
									  final DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private boolean hasCachedFile(final String cacheFileName) {

		// False without a cache service or with a null or empty name. The field is read once, as
		// UpdateCacheTask calls this off the main thread.
		final AudioCacheService cacheService = this.cacheService;
		return cacheService != null && cacheFileName != null && cacheFileName.length() > 0
				&& new File(cacheService.getCachePath(cacheFileName)).exists();
	}

	/**
	 * True for any non-null url other than lastBadHtml; while lastBadHtml is null, every non-null
	 * url counts as new. In onPrepareDialog a new url is looked up through PlaylistUrlTask, and
	 * any other goes straight to beginTrackInfo with no stats.
	 */
	private boolean isNewHtml(final String url) {

		return url != null && ! url.equals(lastBadHtml);
	}

	/**
	 * Used when system settings cannot be written. After the user agrees, the system
	 * write-settings screen opens for this package with request code 50. onActivityResult then
	 * continues with the storage step if the grant was given.
	 */
	private void ensureWriteSettingsPermission(final int requestCode, final int trackIndex) {

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),

				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {

								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.belbedex.ghassanalshorbaji"));
								startActivityForResult(intent, 50);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},

				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Shows text in the track title view and remembers it for the saved state. The view is looked
	 * up lazily and cached; other code sets titleView to null so the next call looks it up again.
	 * Nothing is shown when the layout has no such view.
	 */
	private void showStatusText(final String text) {

		statusText = text;

		if (titleView == null) {

			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {

			titleView.setText(text);
		}
	}

	private void showCurrentTime(final String text) {

		if (currentTimeView == null) {

			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {

			currentTimeView.setText(text);
		}
	}

	/**
	 * Starts playing one track of this playlist through the audio service. It moves the playlist's
	 * current index, fetches the item from the adapter, hands the playlist to the service and
	 * sends a play intent. If the cache service's stored progress for the url is 0 or more, it
	 * becomes the SEEK_TO offset, so an episode resumes where it stopped. Nothing is sent without
	 * an adapter item or a service, and recyclerView must already exist.
	 */
	private void playTrackAt(final int trackIndex) {

		if (playlist != null) {

			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null) {

			item = adapter.getItem(trackIndex);
		}

		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.belbedex.ghassanalshorbaji.extra.TRACK_INDEX", trackIndex);

			if (cacheService != null) {

				int progress = cacheService.getProgress(item.url);

				if (progress >= 0) {
					intent.putExtra("com.belbedex.ghassanalshorbaji.extra.SEEK_TO", progress);
				}
			}

			startService(intent);

			// Dropping the cached title view makes showStatusText look it up again.
			titleView = null;

			// When the service is not bound, the play intent is also used to bind it, so the
			// connection callback sets the service field again.
			if (! serviceBound) {
				serviceStarted = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's two result broadcasts and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.belbedex.ghassanalshorbaji.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.belbedex.ghassanalshorbaji.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Sends one track to SetRingtoneService as the given RingtoneManager type, after checks that
	 * each end in a toast on failure. External storage must be mounted, the playlist present, the
	 * index valid and the item not a live stream; a plain ringtone also needs a device with
	 * telephony. The service receives the item, the playlist's folder and the type.
	 */
	private void setTrackAsRingtone(final int trackIndex, final int type) {

		if (isExternalStorageMounted()) {

			if (playlist != null) {

				AudioItem item = null;

				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item != null) {

					if (item.type.isLiveStream()) {

						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {

						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					}
					else {

						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("com.belbedex.ghassanalshorbaji.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.belbedex.ghassanalshorbaji.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.belbedex.ghassanalshorbaji.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {

					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {

			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for messages. Any type other than ringtone,
	 * notification or alarm throws, so callers pass only those three.
	 */
	private String ringtoneTypeLabel(final int type) {

		int labelId;

		switch (type) {

			case RingtoneManager.TYPE_RINGTONE: {
				labelId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				labelId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				labelId = R.string.alarm_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(labelId);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four track resource arrays. A
	 * shell playlist with the id, manual expand mode, play order, repeat off and item class is
	 * placed in the manager's static current slot before startService. The PLAYLIST_EXPANDED
	 * broadcast later ends the refresh animation started here; that branch does not save again,
	 * unlike the LOADED branch.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.belbedex.ghassanalshorbaji.Podcast_1580206522_110085d19a.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast_1580206522_110085d19a_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_ID;
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.playOrder = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = GENERATED_AUDIO_ITEM_CLASS;

		Podcast_1580206522_110085d19a_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.belbedex.ghassanalshorbaji.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast_1580206522_110085d19a_track_files);
		intent.putExtra("com.belbedex.ghassanalshorbaji.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast_1580206522_110085d19a_track_titles);
		intent.putExtra("com.belbedex.ghassanalshorbaji.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast_1580206522_110085d19a_track_descriptions);
		intent.putExtra("com.belbedex.ghassanalshorbaji.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast_1580206522_110085d19a_track_types);
		intent.putExtra("com.belbedex.ghassanalshorbaji.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.belbedex.ghassanalshorbaji.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Puts the current playlist into the list. The first call creates the adapter with whatever
	 * cache service exists at that point; later calls swap in the playlist and, when bound, the
	 * cache service. It then restores the saved scroll position and plays any pending autoplay.
	 */
	private void refreshTrackList() {

		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {

			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, cacheService, R.layout.podcast_list_row_podcast_1580206522_110085d19a));
		}
		else {

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {

				adapter.setPlaylist(playlist);

				if (cacheService != null) adapter.setCacheController(cacheService);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {

			// An explicit track, or else the first track, is played only if the service is
			// stopped, or paused on another playlist, so a session already on this list is left
			// alone. Both autoplay flags are cleared either way, so this is tried at most once.
			if (autoPlayTrack >= 0) {

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
				pendingAutoPlay = false;
			}
			else if (pendingAutoPlay) {

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
					playTrackAt(0);
				}

				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Returns SEQUENTIAL, the play order given to every playlist this activity builds or reloads.
	 */
	private Playlist.PlayOrder currentShuffleMode() {

		Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;

		if (order == null) {

			if (playlist != null) {
				order = playlist.playOrder;
			}
			else if (audioService != null) {
				order = audioService.getPlayOrder();
			}
			else {
				order = Playlist.PlayOrder.SEQUENTIAL;
			}
		}

		return order;
	}

	/**
	 * Scrolls to the "listIndex" saved by savePlayerState in this activity's private preferences,
	 * or to the top when none is stored.
	 */
	private void restoreScrollPosition() {

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {

			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, the playlist's playback state name and its current index
	 * to this activity's private preferences. When no row is fully visible the position is -1, and
	 * 0 is stored instead. Nothing is saved before the layout manager exists.
	 */
	private void savePlayerState() {

		if (layoutManager != null) {

			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {

				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service holds a playlist that isSamePlaylist matches with this one. prev,
	 * next and the audio broadcasts use it to decide whether the service should act.
	 */
	private boolean isPlayingThisPlaylist() {

		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API level M, writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A null TelephonyManager counts as telephony present, so only a device that reports
	 * PHONE_TYPE_NONE is refused a plain ringtone.
	 */
	private boolean hasTelephony() {

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED passes; a read-only mount or removed storage counts as unavailable.
	 */
	private static boolean isExternalStorageMounted() {

		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Holds the refresh menu item while it is shown, and null otherwise; onCreateOptionsMenu sets
	 * or clears it.
	 */
	private MenuItem refreshItem;

	/**
	 * Expands the refresh item's action view when the menu exists. Before that it only records
	 * refreshAnimating, and onCreateOptionsMenu calls back here once the item is found.
	 */
	private void startRefreshAnimation() {

		if (refreshItem != null) {

			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

			refreshAnimating = false;
		}
		else {

			refreshAnimating = true;
		}
	}

	/**
	 * Collapses the action view if present and always clears the pending request, so a menu
	 * created later will not start the animation.
	 */
	private void stopRefreshAnimation() {

		if (refreshItem != null) {

			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshAnimating = false;
	}

	/**
	 * Saves the in-memory playlist to FILENAME through the manager service, passing it through the
	 * same static slot that expandPlaylist uses. The reply is a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("com.belbedex.ghassanalshorbaji.Podcast_1580206522_110085d19a.PlaylistManager.action.SAVE",
				null, this, Podcast_1580206522_110085d19a_PlaylistManager.class);
		intent.putExtra("com.belbedex.ghassanalshorbaji.PlaylistManager.extra.FILENAME", FILENAME);
		Podcast_1580206522_110085d19a_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Opens the episode screen for a tapped row, ignoring negative indexes. The playlist goes into
	 * the manager's static slot, and CLEAR_TOP brings back an episode screen already in the task.
	 * The launch is handed to AdLoader.showInterstitial with an ActivityLauncher that starts the
	 * intent.
	 */
	@Override
	public final void onItemClick(final int index) {
		if (index < 0) return;

		Intent intent = new Intent(this, Podcast_1580206522_110085d19a_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);

		Podcast_1580206522_110085d19a_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Fills the long-press menu for one row. Every entry uses the row index as its item id and an
	 * action as its group id, which onContextItemSelected decodes. The first branch covers remote
	 * items not yet cached, the second covers local or cached items, and share is added for both
	 * when enabled. Nothing is added without a valid index, and only the header and share entry
	 * appear without a cache service.
	 */
	@Override
	public final void onContextMenu(final ContextMenu menu, final int index) {

		if (playlist != null && playlist.isValidIndex(index)) {

			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null) {

				// True for a remote item that is not a local file and is not cached yet; this
				// selects the download and streaming entries.
				boolean inCache = item != null && (item.isRemote() && ! item.isLocalFile() && ! cacheService.isCached(item.url));

				if (inCache) {

					if (downloadAllowed) {

						if (shouldOfferDownload(item.url)) {

							// Download-and-play is left out while the item is streaming, but plain
							// download is still offered.
							if (cacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {

								menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0,
										R.string.audio_context_menu_download_and_play);
							}

							menu.add(MENU_GROUP_DOWNLOAD, index, 0,
									R.string.audio_context_menu_download);
						}
					}

					if (downloadInProgress(item.url)) {

						menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0,
								R.string.audio_context_menu_cancel_download);
					}

					if (startStreamingAllowed(item.url)) {

						menu.add(MENU_GROUP_STREAM_ONLY, index, 0,
								R.string.audio_context_menu_stream);
					}

					// Here isPlaying only means the service holds this playlist; ensureRewind then
					// marks the row as the service's current track.
					boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());

					boolean ensureRewind = false;

					if (isPlaying && playlist.isCurrent(index)) {

						ensureRewind = true;

						if (audioService.isPlaying()) {

							menu.add(MENU_GROUP_PAUSE, index, 0,
									R.string.audio_context_menu_pause);
						}
					}

					// Stop needs the current track to be playing or paused, and start-over also
					// needs a position past 0. For any other row, start-over depends on the
					// progress saved in the cache.
					if (ensureRewind && (audioService.isPlaying() || audioService.isPaused())) {

						menu.add(MENU_GROUP_STOP, index, 0,
								R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0) {

							menu.add(MENU_GROUP_START_OVER, index, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					else {

						if (cacheService.getProgress(item.url) > 0) {

							menu.add(MENU_GROUP_START_OVER, index, 0,
									R.string.audio_context_menu_rewind);
						}
					}
				}
				else {

					boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());

					boolean ensureRewind = false;

					if (isPlaying && playlist.isCurrent(index)) {

						ensureRewind = true;
					}

					// For local or cached items the playlist's own playback state decides. Play
					// appears unless this row is current and Playing, Pause while Playing or
					// Preparing, and Stop unless Stopped.
					AudioService.PlaybackState state = playlist.playbackState;

					if (! ensureRewind || state != AudioService.PlaybackState.Playing) {

						menu.add(MENU_GROUP_PLAY_CACHED_FILE, index, 0,
								R.string.audio_context_menu_play);
					}

					if (ensureRewind) {

						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {

							menu.add(MENU_GROUP_PAUSE, index, 0,
									R.string.audio_context_menu_pause);
						}

						if (state != AudioService.PlaybackState.Stopped) {

							menu.add(MENU_GROUP_STOP, index, 0,
									R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0) {

							menu.add(MENU_GROUP_START_OVER, index, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					else {

						if (cacheService.getProgress(item.url) > 0) {

							menu.add(MENU_GROUP_START_OVER, index, 0,
									R.string.audio_context_menu_rewind);
						}
					}

					// Delete appears only when the cache holds the file.
					if (item != null && cacheService.isCached(item.url)) {

						menu.add(MENU_GROUP_DELETE, index, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}

			if (contextShareEnabled) {

				menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Read by isNewHtml and written to the saved state. Being volatile, its reads from other
	 * threads see the latest write.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the cache service exists and the item is not queued, downloading, downloaded or
	 * playing. An item that is only streaming still qualifies.
	 */
	private boolean shouldOfferDownload(final String fileName) {

		if (cacheService != null) {

			CacheItem.CacheStatus status = cacheService.getStatus(fileName);

			return (status == CacheItem.CacheStatus.QUEUED ||
					status == CacheItem.CacheStatus.DOWNLOADING ||
					status == CacheItem.CacheStatus.DOWNLOADED ||
					status == CacheItem.CacheStatus.PLAYING) == false;
		}

		return false;
	}

	private boolean downloadInProgress(final String fileName) {

		return cacheService != null && cacheService.getStatus(fileName)
				== CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * True when the cache service exists and the item is not streaming, downloading, downloaded or
	 * playing. A queued item can still be streamed.
	 */
	private boolean startStreamingAllowed(final String fileName) {

		if (cacheService != null) {

			CacheItem.CacheStatus status = cacheService.getStatus(fileName);

			return (status == CacheItem.CacheStatus.STREAMING ||
					status == CacheItem.CacheStatus.DOWNLOADING ||
					status == CacheItem.CacheStatus.DOWNLOADED ||
					status == CacheItem.CacheStatus.PLAYING) == false;
		}

		return false;
	}

	/**
	 * Reconciles this playlist's cache records with the files on disk and with the service's
	 * playback, on a background thread, and redraws the list if anything changed. The audio
	 * connection, the cache connection and the cache LOADED broadcast start it; onStop cancels it.
	 */
	final class UpdateCacheTask extends AsyncTask<Void, Void, Boolean> {

		public UpdateCacheTask() {

			super();
		}

		/**
		 * Returns whether any record changed; onPostExecute uses that to decide on a redraw.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {

			boolean cacheUpdated = false;
			// Read once: onStop and onDestroy clear these fields on the main thread while this runs.
			final AudioCacheService cacheService = Podcast_1580206522_110085d19a.this.cacheService;
			final AudioService audioService = Podcast_1580206522_110085d19a.this.audioService;

			if (playlist != null && cacheService != null) {

				// Without external storage, hasFile is false for every entry, so downloaded
				// records are reset as if their files were gone.
				boolean external = StorageUtils.isExternalStorageAvailable();
				boolean startDownloads = StorageUtils.isAutoDownloadEnabled();

				AudioItem playingItem;

				if (audioService != null) {

					// When the service plays another list, an empty placeholder item stands in for
					// the current track.
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					if (isPlayingThisPlaylist) {
						playingItem = audioService.getCurrentItem();
					} else {
						playingItem = AudioItem.empty();
					}

					int count = playlist.size();

					for (int i = 0; i < count; i++) {

						// Checked for each item, so a cancel from onStop ends the loop early.
						if (isCancelled()) break;

						AudioItem item = playlist.getItem(i);

						if (item != null) {

							String path = item.url;
							boolean playingCurrentItem = item.isSameItem(playingItem);

							CacheItem cacheItem;

							if (cacheService.isInCache(path)) {

								cacheItem = cacheService.getItem(path);

								// A record marked downloaded whose file is gone loses its
								// completed mark. A record with status DOWNLOADED but no completed
								// mark is completed when its file exists and reset to NONE
								// otherwise. Either way, an entry whose file was removed no longer
								// counts as downloaded.
								if (cacheItem.downloaded) {

									boolean hasFile = external && hasCachedFile(cacheItem.fileName);

									if (! hasFile) {
										cacheService.setCompleted(path, false);
										cacheUpdated = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

									boolean hasFile = external && hasCachedFile(cacheItem.fileName);

									if (hasFile) {
										cacheService.setCompleted(path, true);
									} else {
										cacheService.setStatus(path, CacheItem.CacheStatus.NONE);
									}

									cacheUpdated = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;

								// With auto-download on, queued remote non-live items are
								// downloaded now. A record still PLAYING or STREAMING that is not
								// the service's current track here is marked STOPPED.
								if (startDownloads && status == CacheItem.CacheStatus.QUEUED) {

									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.download(item.url, false);
									}
								} else if (status == CacheItem.CacheStatus.PLAYING ||
										status == CacheItem.CacheStatus.STREAMING) {

									if (! isPlayingThisPlaylist || ! playingCurrentItem) {
										cacheService.setStatus(path, CacheItem.CacheStatus.STOPPED);
										cacheUpdated = true;
									}
								}
							}

							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live player state, whether or not it already had a cache record.
							if (isPlayingThisPlaylist && playingCurrentItem) {

								if (audioService.isPlaying()) {

									if (audioService.isStreaming()) {
										cacheService.setStatus(path, CacheItem.CacheStatus.STREAMING);
									}
									else {
										cacheService.setStatus(path, CacheItem.CacheStatus.PLAYING);
									}

									cacheUpdated = true;

								}
								else if (audioService.isPaused()) {

									cacheService.setStatus(path, CacheItem.CacheStatus.PAUSED);

									cacheUpdated = true;
								}
							}
						}
					}
				}
				else {

					// Without a service only the file checks run, and play states are left as they
					// are.
					int count = playlist.size();

					for (int i = 0; i < count; i++) {

						if (isCancelled()) break;

						AudioItem item = playlist.getItem(i);

						if (item != null) {

							String path = item.url;

							CacheItem cacheItem;

							if (cacheService.isInCache(path)) {

								cacheItem = cacheService.getItem(path);

								if (cacheItem.downloaded) {

									boolean hasFile = external && hasCachedFile(cacheItem.fileName);

									if (!hasFile) {
										cacheService.setCompleted(path, false);
										cacheUpdated = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

									boolean hasFile = external && hasCachedFile(cacheItem.fileName);

									if (hasFile) {
										cacheService.setCompleted(path, true);
									} else {
										cacheService.setStatus(path, CacheItem.CacheStatus.NONE);
									}

									cacheUpdated = true;
								}
							}
						}
					}
				}
			}

			return cacheUpdated;
		}

		/**
		 * Runs on the main thread. The list is redrawn only when the task was not cancelled and
		 * changed at least one record.
		 */
		@Override
		protected final void onPostExecute(Boolean cacheUpdated) {

			if (! isCancelled()) {

				if (cacheUpdated && recyclerView != null) {

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player buttons. Play sends the current index to the service. Prev and next go to
	 * the service when it plays this list; otherwise they move the playlist's own index and
	 * redraw.
	 */
	@Override
	public void onClick(View v) {

		if (v != null) {

			int id = v.getId();

			if (id == R.id.play) {

				if (audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.belbedex.ghassanalshorbaji.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.belbedex.ghassanalshorbaji.extra.PLAYER_TYPE", 2);

					startService(intent);

					Podcast_1580206522_110085d19a.getAnalyticsEvent();
					Podcast_1580206522_110085d19a.this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {

				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {

				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {

				if (isPlayingThisPlaylist()) {

					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				}
				else if (playlist != null) {

					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
			else if (id == R.id.next) {

				if (isPlayingThisPlaylist()) {

					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				}
				else if (playlist != null) {

					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
			else if (id == R.id.indicator_shuffle) {

				if (currentShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
					getString(R.string.audio_shuffle_is_on);
				}
				else {
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat) {

				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
				// each step. A missing playlist counts as OFF, so the first tap asks for
				// ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {

					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * Group ids of context menu entries name the action, while the item id carries the track
	 * index. The values must differ from each other, since duplicates would not compile as case
	 * labels in onContextItemSelected.
	 */
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_START_OVER = 18;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_PLAY_CACHED_FILE = 15;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_STREAM_ONLY = 14;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_DELETE = 19;

	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_VIEW_TRACK_INFO = 6;

	/**
	 * Decodes a context menu choice: the item id is the track index and the group id is the
	 * action. An id of -1 and unknown groups go to the superclass. Every handled group returns
	 * true even when its checks fail and nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int trackIndex = item.getItemId();

		if (trackIndex != -1) {

			switch (item.getGroupId()) {

				case MENU_GROUP_DELETE: {

					if (playlist != null) {

						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null) {

							Intent intent;

							// With no bound cache service, the delete is sent as an intent that
							// starts the service; otherwise the bound service deletes directly.
							// The downloads below use the same split.
							if (cacheService == null) {
								intent = new Intent("com.belbedex.ghassanalshorbaji.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
							else {
								cacheService.deleteCache(audioItem.url);
							}
						}
					}

					break;
				}

				case MENU_GROUP_DOWNLOAD_AND_PLAY: {

					if (playlist != null) {

						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {

							// A new request code keeps this play PendingIntent distinct, so its
							// extras stay those of this track.
							int requestCode = RequestCodes.next();

							PendingIntent playIntent = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

							if (playIntent != null) {

								if (cacheService != null) {

									cacheService.download(audioItem.url, false, true, playIntent);
								}
								else {

									Intent intent = new Intent("com.belbedex.ghassanalshorbaji.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.belbedex.ghassanalshorbaji.extra.AUTOPLAY", true);
									intent.putExtra("com.belbedex.ghassanalshorbaji.extra.AUTOPLAY_INTENT", playIntent);
									startService(intent);
								}

								Podcast_1580206522_110085d19a.getAnalyticsEvent();
								Podcast_1580206522_110085d19a.this.getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}

				case MENU_GROUP_DOWNLOAD: {

					if (playlist != null) {

						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {

							if (cacheService == null) {

								Intent intent = new Intent("com.belbedex.ghassanalshorbaji.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.belbedex.ghassanalshorbaji.extra.AUTOPLAY", false);
								startService(intent);
							}
							else {
								cacheService.download(audioItem.url, false);
							}
						}
					}

					break;
				}

				case MENU_GROUP_CANCEL_DOWNLOAD: {

					if (playlist != null) {

						if (cacheService != null) {

							AudioItem audioItem = playlist.getItem(trackIndex);

							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.url);
							}
						}
					}

					break;
				}

				// Both play the row through playTrackAt, which resumes from the cached progress.
				case MENU_GROUP_PLAY_CACHED_FILE:
				case MENU_GROUP_STREAM_ONLY: {

					playTrackAt(trackIndex);

					Podcast_1580206522_110085d19a.getAnalyticsEvent();
					Podcast_1580206522_110085d19a.this.getActivityTitleForAnalytics();

					break;
				}

				// Stop and pause act only on the service's current track of this playlist; for any
				// other row they do nothing.
				case MENU_GROUP_STOP: {
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrent(trackIndex)) {

						audioService.playerType = 2;
						audioService.setActive(true);

						startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
					break;
				}

				case MENU_GROUP_PAUSE: {
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrent(trackIndex)) {

						audioService.playerType = 2;
						audioService.setActive(true);

						startService(new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass()));
					}
					break;
				}

				// Start over seeks to 0 when the row is the service's current track. When a cache
				// service exists, it also resets that url's saved progress to 0, so the next play
				// starts at the beginning. The list is then redrawn; without a cache service only
				// the current track can be restarted.
				case MENU_GROUP_START_OVER: {

					if (audioService != null && playlist != null) {

						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex);
						boolean shouldUpdateList = false;

						if (isCurrentTrack) {

							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress(playlist.getUrl(trackIndex), 0);
							}

							shouldUpdateList = true;
						}
						else {

							if (cacheService != null) {

								cacheService.setProgress(playlist.getUrl(trackIndex), 0);

								shouldUpdateList = true;
							}
						}

						if (shouldUpdateList) {

							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				// Ringtone actions need the write-settings grant first, then storage permission.
				// Each step keeps the code 1, 2 or 3 and the track in the pending fields until
				// setTrackAsRingtone runs.
				case MENU_GROUP_SET_RINGTONE: {
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							ensureStoragePermission(1, trackIndex);
						}
						else {
							ensureWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				}

				case MENU_GROUP_SET_NOTIFICATION_SOUND: {
					if (notificationAllowed) {
						if (canWriteSettings()) {
							ensureStoragePermission(2, trackIndex);
						}
						else {
							ensureWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				}

				case MENU_GROUP_SET_ALARM_SOUND: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							ensureStoragePermission(3, trackIndex);
						}
						else {
							ensureWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				}

				// Shows progress dialog 3; its onPrepareDialog starts the info task for
				// trackInfoItem.
				case MENU_GROUP_VIEW_TRACK_INFO: {

					if (playlist != null) {

						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null) {

							trackInfoItem = audioItem;

							showDialog(3);
						}
					}

					break;
				}

				// Shares the row's description as plain text, falling back to the activity name
				// when it comes out empty. On an error a toast is shown and nothing is sent.
				case MENU_GROUP_SHARE: {

					if (contextShareEnabled) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String text = describeItem(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ActivityUtils.getActivityName(this, activityId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
				}

				break;

				default: {
					return super.onContextItemSelected(item);
				}
			}
		}
		else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Receives the audio service from its binder's weak reference. If the service has no playlist
	 * it takes ours. If it holds the same list, its instance replaces ours, so the index and state
	 * come from the service. Cache reconciliation then starts, any pending autoplay runs, and the
	 * options menu is rebuilt so goto_current_track can show.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) {

			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {

				Playlist audioPlaylist = audioService.getPlaylist();

				// A missing or empty service list counts as free to take over.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else if (playlist.isSamePlaylist(audioPlaylist)) {

					playlist = audioPlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}

				// Reconciliation runs on every connection, so cache records match the service's
				// playback state.
				cacheUpdateTask = new UpdateCacheTask();

				if (cacheUpdateTask != null) cacheUpdateTask.execute();

				// Here the pending track is played without checking whether the service is stopped
				// or paused.
				if (autoPlayTrack >= 0) {

					playTrackAt(autoPlayTrack);

					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {

					playTrackAt(0);

					pendingAutoPlay = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		// Only the bound flag is cleared; audioService keeps the old reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service, selects "audio_cache.dat" and merges POSITION_PREF_NAME into it.
	 * It then reactivates the audio service if it plays this list, gives the adapter the cache,
	 * and starts reconciliation.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) {

			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeCache(POSITION_PREF_NAME);

			if (audioService != null && playlist != null) {

				Playlist audioPlaylist = audioService.getPlaylist();

				if (playlist.isSamePlaylist(audioPlaylist)) {

					audioService.setActive(true);
				}
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setCacheController(cacheService);
			}

			cacheUpdateTask = new UpdateCacheTask();

			if (cacheUpdateTask != null) cacheUpdateTask.execute();
		}

		// Takes the cache away from the adapter so rows stop querying a service that is gone;
		// cacheService itself is kept until onStop.
		@Override
		public final void onServiceDisconnected(final ComponentName name) {

			cacheBound = false;
			cacheStateSource = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setCacheController(null);
			}
		}
	};

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Keeps the track info dialog state for recreation. The scroll offset is read from the live
	 * dialog only while it shows; otherwise no offset is written, and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		savePlayerState();
		configChanging = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * For a manager-backed playlist, checks the manager's last status on return. After an
	 * expansion it expands again, and after a save it loads with a one-day maximum age; other
	 * statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			AdLoader.reset();

			PlaylistStatus status = Podcast_1580206522_110085d19a_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Cancels a running info task and drops the item and service references before the superclass
	 * tears the screen down.
	 */
	@Override
	public void onDestroy() {

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Finishes a storage permission request. Codes 1, 2 and 3 set the pending track as ringtone,
	 * notification or alarm sound when the first result is a grant; a denial or an empty result
	 * does nothing. Other codes go to the superclass, and the pending fields are cleared for every
	 * code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {

		switch (requestCode) {

			case 1: {

				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setTrackAsRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2: {

				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {

				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Turns cache service broadcasts into list updates. A status change redraws the rows, and a
	 * LOADED broadcast for either cache file reruns reconciliation and redraws. A deletion of one
	 * of this playlist's urls shows a toast, and an error shows its message when non-empty.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
			else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.belbedex.ghassanalshorbaji.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				String path = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");

				if (path != null && path.length() > 0 && playlist != null) {
					playlist.indexOfUrl(path);
				}

			}
			else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DELETED".equals(action)) {

				String path = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");

				if (path != null && path.length() > 0 && playlist != null) {

					if (playlist.indexOfUrl(path) != -1) {
						Toast.makeText(Podcast_1580206522_110085d19a.this, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.LOADED".equals(action)) {

				String filename = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FILENAME");

				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals(POSITION_PREF_NAME))) {

					cacheUpdateTask = new UpdateCacheTask();

					if (cacheUpdateTask != null) cacheUpdateTask.execute();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

			}
			else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.CANCELLED".equals(action)) {

			}
			else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.ERROR".equals(action)) {

				String message = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.ERROR_MESSAGE");

				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast_1580206522_110085d19a.this, message, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}

	/**
	 * Handles audio service broadcasts only while the service plays this playlist, and returns at
	 * once otherwise. State changes redraw the rows, position changes move the seek bar and time
	 * label when the bar exists, and errors go to the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if (! isPlayingThisPlaylist()) {
				return;
			}
			else if ("com.belbedex.ghassanalshorbaji.broadcast.STATE_CHANGED".equals(action)) {

				intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.STATE");

				intent.getIntExtra("com.belbedex.ghassanalshorbaji.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.belbedex.ghassanalshorbaji.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {

					int position = intent.getIntExtra("com.belbedex.ghassanalshorbaji.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);

					if (currentTimeView == null) {

						currentTimeView = (TextView) findViewById(R.id.time_current);
					}

					if (currentTimeView != null) {

						currentTimeView.setText(TimeFormatter.formatMillis(position));
					}
				}

			}
			else if ("com.belbedex.ghassanalshorbaji.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			}
			else if ("com.belbedex.ghassanalshorbaji.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.belbedex.ghassanalshorbaji.broadcast.ERROR".equals(action)) {

				String message = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.ERROR_MESSAGE");

				if (message != null) {
					showStatusText(message);
				}
			}
		}
	}

	/**
	 * Binds the audio service with a START intent and BIND_AUTO_CREATE, which creates the service
	 * if needed. The cache service is started and then bound, so it keeps running after the unbind
	 * in onStop. When the cache is already bound, its two cache files are selected and merged
	 * again. Each receiver is registered only while its field is null, and onStop unregisters and
	 * nulls it, so each start and stop pair registers it once.
	 */
	@Override
	public void onStart() {

		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		if (! serviceBound && ! serviceStarted) {
			serviceStarted = true;

			Intent intent = new Intent("com.belbedex.ghassanalshorbaji.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.belbedex.ghassanalshorbaji.extra.PLAYER_TYPE", 2);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (! cacheBound && ! cacheStarted) {
			cacheStarted = true;

			Intent intent = new Intent("com.belbedex.ghassanalshorbaji.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

		}
		else if (cacheBound) {

			if (cacheService != null) {

				cacheService.selectCache("audio_cache.dat");
				cacheService.mergeCache(POSITION_PREF_NAME);
			}
		}

		if (cacheReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		if (audioReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.belbedex.ghassanalshorbaji.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.belbedex.ghassanalshorbaji.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.belbedex.ghassanalshorbaji.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.belbedex.ghassanalshorbaji.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.belbedex.ghassanalshorbaji.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.belbedex.ghassanalshorbaji.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.belbedex.ghassanalshorbaji.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.belbedex.ghassanalshorbaji.Podcast_1580206522_110085d19a.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.belbedex.ghassanalshorbaji.Podcast_1580206522_110085d19a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.belbedex.ghassanalshorbaji.Podcast_1580206522_110085d19a.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.belbedex.ghassanalshorbaji.Podcast_1580206522_110085d19a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.belbedex.ghassanalshorbaji.Podcast_1580206522_110085d19a.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's current
	 * playlist with repeat OFF and the chosen play order, carry over the service's track, redraw
	 * the list and update the service. LOADED also saves the list back, and EXPANDED ends the
	 * refresh animation. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING
	 * ends the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playingList;

			if ("com.belbedex.ghassanalshorbaji.Podcast_1580206522_110085d19a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the previous playlist. A service with no list counts as playing it.
				playingList = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Podcast_1580206522_110085d19a_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					syncPlaylist(loadedPlaylist);
					refreshTrackList();
					savePlaylist();

					if (playingList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("com.belbedex.ghassanalshorbaji.Podcast_1580206522_110085d19a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.belbedex.ghassanalshorbaji.Podcast_1580206522_110085d19a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				playingList = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Podcast_1580206522_110085d19a_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					syncPlaylist(loadedPlaylist);
					refreshTrackList();

					if (playingList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				stopRefreshAnimation();
			} else if ("com.belbedex.ghassanalshorbaji.Podcast_1580206522_110085d19a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.belbedex.ghassanalshorbaji.Podcast_1580206522_110085d19a.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.belbedex.ghassanalshorbaji.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					// The status extra must be a PlaylistStatus constant name, because valueOf
					// throws for any other string.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status) {

						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}

		// Carries the service's current track and state over to a reloaded playlist.
		private void syncPlaylist(final Playlist newPlaylist) {
			// Nothing happens without a service or a new list. When the service holds a list that
			// neither matches the old one nor is the same as newPlaylist, the method returns early,
			// and the service keeps its own list and state.
			if (audioService != null && newPlaylist != null) {
				Playlist audioPlaylist = audioService.getPlaylist();

				if (audioPlaylist != null) {

					Playlist.ensureLoaded();

					// When the service's list differs from the old playlist but is the same list
					// as the new one, its current track is looked up in the new list. If the
					// service index points at the service's current item, that index is kept;
					// otherwise the item is searched with indexOf, then indexOfUrl. For example,
					// index 3 with a matching item keeps 3, while a failed search leaves the new
					// list's index as it was.
					if (!audioPlaylist.isEqualTo(playlist)) {

						if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
							return;
						}

						int audioIndex = audioPlaylist.getCurrentIndex();
						int newIndex = -1;

						if (audioIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(audioIndex), audioService.getCurrentItem())) {
							AudioItem audioItem = audioService.getCurrentItem();

							if (audioItem != null) {
								newIndex = newPlaylist.indexOf(audioItem);

								if (newIndex == -1) {
									newIndex = newPlaylist.indexOfUrl(audioItem.url);
								}
							}
						}
						else {
							newIndex = audioIndex;
						}

						if (newPlaylist.isValidIndex(newIndex)) {
							newPlaylist.setCurrentIndex(newIndex);
						}
					}
					// The playback state is copied whenever the service has a list, including when
					// that list equals the old playlist.
					newPlaylist.playbackState = audioService.getState();
				}
				audioService.setPlaylist(newPlaylist);
				audioService.playerType = 2;
			}
		}
	}

	/**
	 * Releases what onStart acquired, in an order that matters. The manager-backed list is saved
	 * unless the manager is busy, reconciliation is cancelled, the audio service is unbound and
	 * the adapter loses the cache. The cache is asked to save while cacheService still holds the
	 * reference, and only then is the cache unbound and the field cleared.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && ! Podcast_1580206522_110085d19a_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		if (serviceBound || serviceStarted) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null) {
			adapter.setCacheController(null);
		}

		AudioCacheService.requestSave(this, cacheService);

		if (cacheBound || cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}

		// Receivers are dropped so none run while the activity is stopped; onStart registers fresh
		// ones.
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View references are cleared so they are looked up again after a restart.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A color of -1 keeps the previous toolbar color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int titleColor) {

		if (color != -1) {
			toolbarColor = color;
		}
	}

	/**
	 * Request code 50 comes from the write-settings screen opened by
	 * ensureWriteSettingsPermission. If settings can now be written and a request is pending, the
	 * flow moves on to the storage permission step; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 50) {

			if (canWriteSettings()) {

				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {

				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets up the list, restores the saved dialog and refresh state, reads the autoplay track from
	 * the intent and gets a playlist. If the manager is idle, an expandable playlist is loaded
	 * through it and any other is built at once from the four resource arrays. If the manager is
	 * busy, the result arrives later by broadcast, and the refresh animation starts when it is
	 * expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1580206522_110085d19a_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (activityId == -1) {
			activityId = ActivityUtils.getActivityId(this);
		}

		// Set when a track info dialog or fetch is restored below; it feeds the immediate flag
		// further down.
		boolean trackInfoPending = false;

		if (savedInstanceState != null) {

			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = trackInfoShowing;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				showStatusText(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {

			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		if (! Podcast_1580206522_110085d19a_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast_1580206522_110085d19a_track_types,
					R.array.Podcast_1580206522_110085d19a_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				boolean immediate = trackInfoShowing || trackInfoPending;
				// A max age of 0 is passed instead when track info is open or pending.
				loadPlaylist(immediate ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = PLAYLIST_ID;
				builder = builder.fromResources(this,
						R.array.Podcast_1580206522_110085d19a_track_files,
						R.array.Podcast_1580206522_110085d19a_track_titles,
						R.array.Podcast_1580206522_110085d19a_track_descriptions,
						R.array.Podcast_1580206522_110085d19a_track_types);
				builder.expandMode = Playlist.ExpandMode.MANUAL;
				builder.playOrder = currentShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClassName = GENERATED_AUDIO_ITEM_CLASS;
				playlist = builder.build();
				refreshTrackList();
			}
		}
		else {

			// After recreation the saved state already holds these values, so they are computed
			// only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast_1580206522_110085d19a_track_types,
						R.array.Podcast_1580206522_110085d19a_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Podcast_1580206522_110085d19a_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Inflates the options menu, removing share unless enabled and refresh unless needed. When
	 * refresh stays, refreshItem is set first so a pending animation request can be replayed on
	 * it. Otherwise refreshItem is cleared, so later animation calls only record the request.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Handles options menu items, returning true for handled ones and falling back to the
	 * superclass otherwise. The repeat items count as handled only when a playlist exists, and the
	 * shuffle items never do.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {

			case R.id.stop: {
				handled = true;

				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}

				break;
			}

			case R.id.preferences: {
				handled = true;

				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}

			case R.id.refresh: {
				handled = true;

				// Refresh saves the list position first, then asks the manager to expand the
				// playlist again.
				savePlayerState();
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.goto_current_track: {
				handled = true;

				boolean goodToGo = false;

				// Opens the episode screen for the service's current track, but only when the
				// service holds this playlist and it has a current index; otherwise a toast
				// reports no current track.
				if (playlist != null && audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();

					if (samePlaylist && currentTrack != -1) {
						goodToGo = true;

						Intent intent = new Intent(this, Podcast_1580206522_110085d19a_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast_1580206522_110085d19a_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
				}

				if (! goodToGo) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				break;
			}

			case R.id.shuffle_mode_off: {
				break;
			}

			case R.id.shuffle_mode_on: {
				break;
			}

			case R.id.repeat_mode_off: {

				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}

				break;
			}

			case R.id.repeat_mode_all: {

				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}

				break;
			}

			case R.id.repeat_mode_single: {

				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}

				break;
			}

			case R.id.share: {

				handled = true;

				// Share text prefers the service's now-playing text, skipped when empty or equal
				// to the no_track string, followed by the current item's url. Failing that it
				// describes the playlist's current item, and failing that it uses the activity
				// name. For now-playing "Ep 1" and url "a.mp3", the text is the listening_to
				// string with "Ep 1", then a space and "a.mp3".
				String text = "";

				if (audioService != null && audioService.hasCurrentTrack()) {
					final String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							! nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeItem(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, ActivityUtils.getActivityName(this, activityId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Fills dialogs just before they show. Dialog 2, the track info, gets its title and five
	 * optional sections. Dialog 3, the progress dialog, starts the task that fetches info for
	 * trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		if (id == 2) {

			if (trackInfoShowing && trackInfoView != null) {

				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {

					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
							getString(R.string.track_has_no_title));
				}

				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View ruleView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Each section's heading, rule and text are shown together when its text is
				// non-empty, and all set to GONE otherwise. The album, year, shoutcast and
				// description blocks below follow the same pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {

					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}

					if (ruleView != null) {
						ruleView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				ruleView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {

					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}

					if (ruleView != null) {
						ruleView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				ruleView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {

					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {

					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}

					if (ruleView != null) {
						ruleView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {

					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}

					if (ruleView != null) {
						ruleView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				ruleView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {

							// Posted so the saved offset is applied after the dialog has been laid
							// out.
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {

					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}

					if (ruleView != null) {
						ruleView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {

			final AudioItem item = trackInfoItem;

			if (item != null) {

				// Live streams are looked up through PlaylistUrlTask only when isNewHtml accepts
				// the url; otherwise the info dialog opens at once without stats.
				if (item.type.isLiveStream()) {

					if (isNewHtml(item.url)) {
						trackInfoItem = item;
						InfoTask.InfoListener listener = new InfoTask.InfoListener() {

							@Override
							public void onLoadInfo(final ListenerStats stats) {

								beginTrackInfo(item, stats);
							}
						};

						PlaylistUrlTask urlTask = new PlaylistUrlTask(listener);
						trackInfoTask = urlTask;
						urlTask.execute(item.url);
					}
					else {

						beginTrackInfo(item, ListenerStats.none());
					}

					return;
				}
				else {

					trackInfoItem = item;
					InfoTask.InfoListener listener = new InfoTask.InfoListener() {

						@Override
						public void onLoadInfo(final ListenerStats stats) {

							beginTrackInfo(item, stats);
						}
					};

					// Asset items are opened from the app's assets, prefixed with the playlist
					// folder when it is non-empty: folder "audio" and url "ep1.mp3" give
					// "audio/ep1.mp3". Other items go to RemoteInfoTask with their url.
					if (item.isAsset()) {

						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;

						try {
							String path = item.url;

							String folder = playlist.folder;
							if (folder != null && ! "".equals(folder)) {
								path = folder + "/" + path;
							}

							assetTask.execute(getAssets().openFd(path));

							return;
						}
						catch (IOException error) {

							// If the asset cannot be opened, the task is dropped. The handler then
							// removes the progress dialog and shows an error with the item's
							// title.
							error.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {

										removeDialog(3);
										showErrorMessage(getString(R.string.error_unable_to_start_audio_service), item.title);
									}
								});
							}
						}
					}
					else {

						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(item.url);
					}
				}
			}
			else {

				// Without an item there is nothing to fetch, so an error is posted instead.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {

							showErrorMessage(getString(R.string.bad_track_reference), getString(R.string.audio_menu_title));
						}
					});
				}
			}
		}
	}

	/**
	 * Creates the two managed dialogs. Dialog 2 inflates the track info layout and keeps it in
	 * trackInfoView for onPrepareDialog and onSaveInstanceState; its OK button and a cancel both
	 * clear trackInfoShowing. Dialog 3 is an indeterminate progress dialog whose cancel stops the
	 * info task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {

			case 2: {

				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)

						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								trackInfoShowing = false;
							}
						})

						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {

								trackInfoShowing = false;
							}
						})
						.create();

				break;
			}

			case 3: {

				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener((new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							// removeDialog discards the managed dialog, so the next showDialog(3)
							// builds it again through this method.
							removeDialog(3);
						}
					}
				}));

				break;
			}

			default: {

				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Shows goto_current_track only when the service holds this playlist and the playlist has a
	 * current index. The connection and load handlers call supportInvalidateOptionsMenu to rerun
	 * this.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);

		if (item != null) {
			boolean goodToGo = false;

			if (playlist != null && audioService != null) {
				goodToGo = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();

				if (goodToGo && currentTrack != -1) {
					goodToGo = true;
				}
				else {
					goodToGo = false;
				}
			}

			item.setVisible(goodToGo);
		}

		return super.onPrepareOptionsMenu(menu);
	}

}
