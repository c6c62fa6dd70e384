/*
 * Shows a podcast episode list, controls playback through a bound AudioService and manages
 * downloads through a bound AudioCacheService. The playlist is either built directly from resource
 * arrays or requested from the playlist-manager service, which answers with local broadcasts.
 * PlaylistManagerReceiver then installs the result, hands it to the audio service and refreshes
 * the RecyclerView adapter. onStart binds both services and registers four local receivers, and
 * onStop undoes all of it, so that pairing must be kept. Context menus carry the action in the
 * group id and the track position in the item id. Track details go through a progress dialog, a
 * background info task and a details dialog.
 */
package com.belbedex.ghassanalshorbaji;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is its own click, item-click, context-menu and adapter listener, so the
 * PlaylistAdapter built in updateAdapter receives this instance for all three roles.
 */
public class Podcast_1580206523_220afed61e extends AndromoActivity implements
		View.OnClickListener,
		ListCallbacks.ItemClickListener,
		ListCallbacks.ContextMenuListener,
		PlaylistAdapter.TrackAdapterSelectListener,
		PlaylistAdapter.TrackAdapterMenuListener
{
	// Context menu group ids; the first three double as permission request codes
	private static final int CONTEXT_SET_RINGTONE = 1;
	private static final int CONTEXT_SET_NOTIFICATION = 2;
	private static final int CONTEXT_SET_ALARM = 3;
	private static final int CONTEXT_SHARE = 4;
	private static final int CONTEXT_TRACK_INFO = 6;
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_STREAM = 14;
	private static final int CONTEXT_PLAY = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_REWIND = 18;
	private static final int CONTEXT_DELETE = 19;

	/**
	 * Request code for the system write-settings screen. It is handled in onActivityResult and is
	 * kept apart from 1 to 3, which come back through onRequestPermissionsResult instead.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. trackInfoDialog shows the
	 * gathered metadata, and progressId is the indeterminate dialog shown while that metadata is
	 * fetched.
	 */
	private static final int trackInfoDialog = 2;
	private static final int progressId = 3;

	/**
	 * Static, so every instance of this activity shares one checker, which isParentReachable
	 * queries.
	 */
	private static AndromoActivity.ParentChecker navigationHelper
			= new AndromoActivity.ParentChecker();

	/**
	 * Gates the download and download-and-play entries in onContextMenu; being static, it is
	 * shared by every instance.
	 */
	private static boolean downloadEnabled;

	/**
	 * Stays -1 until onCreate asks ActivityUtils for it; the share actions use it to name the
	 * activity when no track text is available.
	 */
	int activityId = -1;
	
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The pair records which ringtone action and track wait on a permission answer, because the
	 * answer arrives later in a callback. A value of -1 means nothing is pending, and each path
	 * that ends the wait resets both values.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheTask;
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * Created once by setRepeatMode and then reused, so repeated taps on the repeat indicator
	 * replace the visible text instead of queueing several toasts.
	 */
	private Toast toast = null;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private View trackInfoView;
	/**
	 * The track-info fields feed onPrepareDialog and are written in onSaveInstanceState and read
	 * back in onCreate, so an open details dialog keeps its content and scroll offset across
	 * recreation.
	 */
	int trackInfoScrollY;
	String statusText;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched. It is saved under "GettingTrackInfo", and a non-null
	 * value after recreation counts as a pending track-info request in onCreate.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info task. Cancelling the progress dialog or destroying the activity cancels it, and
	 * each listener path clears it when the task ends.
	 */
	InfoTask currentTask;
	/**
	 * Declared volatile so a read from another thread sees the latest write. It is saved and
	 * restored under "LastBad7Html", and isNewHtml compares stream URLs against it.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private CacheController itemLoader;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * For each service, "binding" is set when bindService is called and "bound" when the
	 * connection arrives. onStart checks both flags so it does not bind twice, and onStop unbinds
	 * if either flag is set.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;

	private int savedThemeColor = -536870913;
	private int defaultThemeColor = -536870913;
	/**
	 * Remembers a request to show refresh progress made while the refresh menu item did not exist
	 * yet. onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean progressActive;
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from whether
	 * the playlist is expandable.
	 */
	private boolean needRefreshAction;

	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private boolean ringtoneRequested = false;
	private boolean notificationRequested = false;
	private boolean alarmRequested = false;
	private boolean shareEnabled = false;
	private boolean shareMenuEnabled = false;
	private boolean blinkVisible = false;
	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * the runnables posted to it from info-task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private AudioServiceReceiver audioServiceReceiver;
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. updateAdapter or
	 * onServiceConnected consumes it and resets it to -1, so the auto-play happens at most once.
	 */
	private int autoPlayTrack = -1;
	private int toolbarColor;
	boolean showingTrackInfo;

	/**
	 * Wraps the play intent in a service PendingIntent. PendingIntents that differ only in extras
	 * are treated as the same one, so callers pass a fresh RequestCodes.next() value to keep each
	 * track's intent separate. Flags of 0 mean a matching existing PendingIntent is reused as it
	 * is. CONTEXT_DOWNLOAD_AND_PLAY hands the result to the cache service, which can start
	 * playback once the download finishes.
	 */
	static PendingIntent createPlayPendingIntent(
		Context context,
		Playlist playlist,
		int trackIndex,
		String title,
		int requestCode) {
		PendingIntent result = PendingIntent.getService(
				context,
				requestCode,
				createPlayIntent(context, playlist, trackIndex, title),
				0
		);
		return result;
	}

	/**
	 * Builds a PLAY request for AudioService that carries the track index, player type 2, the
	 * playlist id and the manager's action prefix. It also carries a PendingIntent that asks the
	 * playlist manager to load this activity's playlist JSON, so the receiver of the play request
	 * has a way to get the playlist loaded.
	 */
	private static Intent createPlayIntent(
		Context context,
		Playlist playlist,
		int trackIndex,
		String title) {
		Intent intent = new Intent(
			"com.belbedex.ghassanalshorbaji.audio.action.PLAY",
			null,
			context,
			AudioService.class
		);
		intent.putExtra("com.belbedex.ghassanalshorbaji.extra.TRACK_INDEX", trackIndex);
		intent.putExtra(
			"com.belbedex.ghassanalshorbaji.extra.PLAYER_TYPE",
			2
		);
		// A null playlist simply leaves out the id extra; the remaining extras are still added.
		if (playlist != null) {
			intent.putExtra("com.belbedex.ghassanalshorbaji.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra(
			"com.belbedex.ghassanalshorbaji.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast_1580206523_220afed61e_PlaylistManager.getActionPrefix()
		);

		// The title is added only when it is non-empty, so an empty title never reaches the
		// service.
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.belbedex.ghassanalshorbaji.extra.TITLE", title);
		}

		String filename = "Podcast_1580206523_220afed61e_playlist.json";
		Intent loadIntent = Podcast_1580206523_220afed61e_PlaylistManager.createLoadIntent(context, filename);
		// The load PendingIntent uses its own RequestCodes.next() value, separate from the one
		// used for the play PendingIntent.
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.belbedex.ghassanalshorbaji.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

		return intent;
	}

	/**
	 * Builds share text from the track fields. With a non-empty title, artist, album and date go
	 * in parentheses in that order, separated by ", ", with the date parsed by DateParser and
	 * formatted as an abbreviated date, and then the URL is added after a space. For example,
	 * title "Ep 1" with artist "A" and a date gives "Ep 1 (A, <date>) <url>". With no title the
	 * URL is used alone, and a null track gives an empty string. The result is always passed
	 * through R.string.listening_to.
	 */
	private String buildTrackTitle(AudioItem track) {
		String result = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				result = title;
				String artist = track.artist;
				String album = track.album;
				String date = track.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				// The parentheses appear only when at least one of artist, album or date is
				// non-empty; with none of them the title is followed directly by the URL.
				if (hasArtist || hasAlbum || hasDate) {
					result += " (";
					if (hasArtist) {
						result += artist;
						if (hasAlbum) {
							result += ", " + album;
						}
						if (hasDate) {
							result += ", " +
								DateUtils.formatDateTime(
								this,
								DateParser.parse(date).getTime(),
								DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL
							);
						}
					} else if (hasAlbum) {
						result += album;
						if (hasDate) {
							result += ", " + DateUtils.formatDateTime(
								this,
								DateParser.parse(date).getTime(),
								DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL
							);
						}
					} else if (hasDate) {
						result += DateUtils.formatDateTime(
							this,
							DateParser.parse(date).getTime(),
							DateUtils.FORMAT_SHOW_DATE |
								DateUtils.FORMAT_ABBREV_ALL
						);
					}
					result += ")";
				}
				// The title is non-empty at this point, so a space always separates the title part
				// from the URL.
				if (result.length() > 0) {
					result += " ";
				}
				result += track.url;
			} else if (track.url != null && track.url.length() > 0) {
				result = track.url;
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * First step of the ringtone chain, entered once write-settings access is confirmed. It saves
	 * the pending request because the permission answer comes back asynchronously and
	 * onRequestPermissionsResult reads pendingTrackIndex. When the permission is missing, it shows
	 * a rationale dialog or requests the permission directly. When the permission is granted, it
	 * acts at once and clears the pending pair. The request code doubles as the permission request
	 * code, which is why only the values 1 to 3 map to ringtone types later.
	 */
	private void requestStorageAndSetRingtone(
			int requestCode,
			int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(
			this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog appears only when the platform reports that an explanation
			// should be shown, typically after an earlier denial. Otherwise the system prompt is
			// shown directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE
			)) {
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(
							DialogInterface dialog,
							int which) {
							// The OK and Cancel buttons share this listener, so it tells them
							// apart by `which`. It reads pendingRequestCode, which was set before
							// the dialog opened.
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Podcast_1580206523_220afed61e.this,
										new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode
									);
									return;
								// Declining clears the pending pair, so a later permission result
								// cannot act on a stale track index.
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									return;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface i) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(
					this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode
				);
			}
		} else {
			// Only the three ringtone codes lead to an action; any other code just clears the
			// pending pair below.
			switch (requestCode) {
				case CONTEXT_SET_RINGTONE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_SET_NOTIFICATION:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_SET_ALARM:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist-manager service to LOAD the saved playlist JSON with the given age limit,
	 * which the manager interprets. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * in PlaylistManagerReceiver.
	 */
	private void refreshPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent(
			"com.belbedex.ghassanalshorbaji.Podcast_1580206523_220afed61e.PlaylistManager.action.LOAD",
			null,
			this,
			Podcast_1580206523_220afed61e_PlaylistManager.class
		);
		String filename = "Podcast_1580206523_220afed61e_playlist.json";
		intent.putExtra(
			"com.belbedex.ghassanalshorbaji.PlaylistManager.extra.FILENAME",
			filename
		);
		intent.putExtra(
			"com.belbedex.ghassanalshorbaji.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMilliSecs
		);
		startService(intent);
	}

	/**
	 * Receives the fetched stats from an InfoTask listener. It clears currentTask and pendingTrack
	 * straight away, so onSaveInstanceState stops saving the track as pending. The UI work is
	 * posted to the handler so it runs on the main thread: close the progress dialog, reset every
	 * info field, fill in the title and stream statistics, and open the details dialog.
	 */
	void loadTrackInfo(final AudioItem item, final ListenerStats stats) {
		currentTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(progressId);
						trackInfoTitle = "";
						trackInfoAlbum = "";
						trackInfoArtist = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoDescription = "";
						// ListenerStats.none() is compared by reference, so only that shared
						// instance counts as no stats.
						if (stats != null && stats != ListenerStats.none()) {
							String separator =
								System.getProperty("line.separator");
							// A non-empty stream title is added under the item title after a blank
							// line, for example "Show" and "Song" give "Show", an empty line, then
							// "Song".
							if (stats.getStreamTitle().length() > 0) {
								trackInfoTitle =
										item.title +
										separator +
										separator +
										stats.getStreamTitle();
							} else {
								trackInfoTitle = item.title;
							}
							// The stream block has five lines: online or offline status, current
							// and unique listeners, peak listeners, maximum listeners and bitrate.
							// Each line comes from a format string, joined with the platform line
							// separator.
							trackInfoShoutcast =
								getString(
									stats.online != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline
								) +
								separator +
								getString(
									R.string.metadata_current_listeners,
									stats.currentListeners,
									stats.uniqueListeners
								) +
								separator +
								getString(
									R.string.metadata_peak_listeners,
									stats.peakListeners
								) +
								separator +
								getString(
									R.string.metadata_max_listeners,
									stats.maxListeners
								) +
								separator +
								getString(
									R.string.metadata_bitrate,
									stats.bitrate
								);
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						// Setting showingTrackInfo before showDialog matters because
						// onPrepareDialog fills the views only while that flag is true.
						showDialog(trackInfoDialog);
						isNewHtml(item.url);
					}
			});
		}
	}

	/**
	 * Builds a two-button dialog in which OK and Cancel share one click listener. Dismissing with
	 * back or by touching outside goes to the separate cancel listener, which callers use to clear
	 * pending state.
	 */
	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder dialogBuilder =
				new AlertDialog.Builder(this);
		dialogBuilder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Returns true for a non-null URL that differs from lastBadHtml. While lastBadHtml is null,
	 * any non-null URL counts as new. onPrepareDialog uses this to decide whether a live stream is
	 * resolved through PlaylistUrlTask.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Returns true only when the cache service is bound, the name is non-empty and a file exists
	 * at the service's cache path for that name.
	 */
	private boolean cacheFileExists(String fileName) {
		// The field is read once, as CacheSyncTask calls this off the main thread.
		final AudioCacheService audioCacheService = this.audioCacheService;
		return audioCacheService != null &&
				fileName != null &&
				fileName.length() > 0 &&
				new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Stores the text even when the view cannot be found, so onSaveInstanceState can keep it. The
	 * view is looked up lazily and cached, and playTrackAt and onStop reset the cache to null to
	 * force a fresh lookup.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) titleView =
				(TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Same lazy lookup and caching as the title view; the text is silently dropped while the
	 * layout has no time_current view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(
					R.id.time_current
			);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Used when the app may not write system settings. It saves the pending pair, then on OK opens
	 * the system screen for this package. The result comes back in onActivityResult under
	 * REQUEST_WRITE_SETTINGS, which continues with the storage-permission step.
	 */
	private void requestWriteSettingsAndSetRingtone(
		int requestCode,
		int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(
					DialogInterface dialog,
					int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.belbedex.ghassanalshorbaji"));

							// Started for a result so that returning from the settings screen
							// resumes the chain in onActivityResult.
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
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
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface i) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Hands a newly loaded playlist to the audio service without losing the track it is on. If the
	 * service holds a list that is the same playlist as the new one but not equal to the
	 * activity's current list, the service's position is carried over. When the service's stored
	 * index no longer points at the item it is playing, that item is looked up in the new list,
	 * first by identity and then by URL. The service's playback state is also copied onto the new
	 * list.
	 */
	private void setPlaylistOnService(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				Playlist.ensureLoaded();
				// When the service list equals the activity's current list, no index work is
				// needed; only the playback state is copied and the list is replaced.
				if (!currentList.isEqualTo(playlist)) {
					if (!currentList.isSamePlaylist(newPlaylist)) {
						// The service is playing a different playlist, so it is left alone and
						// keeps its own list.
						return;
					}
					int index = currentList.getCurrentIndex();
					if ((index == -1) ||
							!AudioItem.areSame(
								currentList.getItem(index),
								audioService.getCurrentItem()
							)) {
						// The stored index is missing or points at another item, so the index is
						// recomputed from the item the service reports as current; with no current
						// item it becomes -1.
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							index = newPlaylist.indexOf(currentTrack);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentTrack.url);
							}
						} else {
							index = -1;
						}
					}
					// A -1 or out-of-range index leaves the new list's own current index as it is.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// onContextMenu reads playlist.playbackState, so copying the state here keeps the
				// menu entries in line with the service.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached with any non-null service and list whenever the service had no playlist or
			// had this one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	/**
	 * Checks the preconditions in order and stops at the first failure with a toast: external
	 * storage mounted, a playlist present, a valid item at the index, not a live stream, and
	 * telephony for the ringtone type. When all pass it starts SetRingtoneService with the item,
	 * the playlist folder and the type. The service's result broadcasts go to SetRingtoneReceiver.
	 */
	private void setAsRingtone(
			int trackIndex,
			int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)
					),
					Toast.LENGTH_LONG
			).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
			).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(trackIndex)) {
			item = playlist.getItem(trackIndex);
		}
		if (item == null) {
			Toast.makeText(
					this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG
			).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)
					),
					Toast.LENGTH_LONG
			).show();
			return;
		}
		// Only the phone ringtone needs telephony; notification and alarm sounds can still be set
		// on devices without it.
		if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(
					this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG
			).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.belbedex.ghassanalshorbaji.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.belbedex.ghassanalshorbaji.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.belbedex.ghassanalshorbaji.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Maps the three RingtoneManager types to their display strings; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				id = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				id = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				id = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException(
						"Invalid type: " + ringtoneType
				);
			}
		}
		return getString(id);
	}

	// Brings the cache entries of this playlist in line with the files on disk and the player state
	final class CacheSyncTask
			extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Reconciles each playlist entry's cache record and returns true if any record changed,
		 * which tells onPostExecute to refresh the list. With the audio service bound, it also
		 * corrects playing states; without it, it checks stored files only.
		 */
		@Override
		protected final Boolean doInBackground(Void... voids) {
			boolean result = false;
			// Read once: onStop and onDestroy clear these fields on the main thread while this runs.
			final AudioCacheService audioCacheService = Podcast_1580206523_220afed61e.this.audioCacheService;
			final AudioService audioService = Podcast_1580206523_220afed61e.this.audioService;

			// The playlist field is read directly each time rather than from a snapshot, so a
			// playlist replaced by a receiver during the loop is picked up at the next access.
			if ((playlist != null) && (audioCacheService != null)) {
				boolean keepFiles = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean samePL = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for its
					// current item, so no item of this list counts as the current track.
					AudioItem currentTrack = samePL ? audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount; i++) {
						// The check runs before each item so that cancel(true) from onStop ends
						// the loop at the next item.
						if (isCancelled()) break;

						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String url = item.url;
						boolean sameTrack = item.isSameItem(currentTrack);
						if (audioCacheService.isInCache(url)) {
							CacheItem cacheItem = audioCacheService.getItem(url);
							// A stored entry is marked not completed when storage is unavailable or
							// its file is gone.
							if (cacheItem.downloaded) {
								if (!(keepFiles && cacheFileExists(cacheItem.fileName))) {
									audioCacheService.setCompleted(url, false);
									result = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								// A downloaded entry that is not yet stored becomes completed if
								// storage is available and the file present; otherwise it goes back to NONE.
								if (keepFiles && cacheFileExists(cacheItem.fileName)) {
									audioCacheService.setCompleted(url, true);
								} else {
									audioCacheService.setStatus(
											url,
											CacheItem.CacheStatus.NONE
									);
								}
								result = true;
							}
							CacheItem.CacheStatus status = cacheItem.status;
							// QUEUED entries are downloaded again only when auto-download is on
							// and the item is remote and not a live stream.
							if (autoDownload &&
								status == CacheItem.CacheStatus.QUEUED) {
								if (item.isRemote() &&
									!item.type.isLiveStream()) {
									audioCacheService.download(
										item.url,
										false
									);
								}
							} else if (
								(status == CacheItem.CacheStatus.PLAYING) ||
								(status == CacheItem.CacheStatus.STREAMING)) {
								// A PLAYING or STREAMING mark on anything other than the service's
								// current track of this playlist is stale and becomes STOPPED.
								if ((!samePL) ||
									(!sameTrack)) {
									audioCacheService.setStatus(
										url,
										CacheItem.CacheStatus.STOPPED
									);
									result = true;
								}
							}
						}
						// The service's current track gets STREAMING or PLAYING, depending on
						// isStreaming, while it plays, and PAUSED while it is paused. In any other
						// state its cache status is left unchanged.
						if (samePL && sameTrack) {
							if (audioService.isPlaying()) {
								audioCacheService.setStatus(
									url,
									audioService.isStreaming() ?
										CacheItem.CacheStatus.STREAMING :
										CacheItem.CacheStatus.PLAYING
								);
								result = true;
							} else if (audioService.isPaused()) {
								audioCacheService.setStatus(
									url,
									CacheItem.CacheStatus.PAUSED
								);
								result = true;
							}
						}
					}
				} else {
					// Without the audio service only the file-existence reconciliation runs, so no
					// play-state mark is corrected.
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) break;

						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String url = item.url;
						if (audioCacheService.isInCache(url)) {
							CacheItem cacheItem = audioCacheService.getItem(url);
							if (cacheItem.downloaded) {
								if (!(keepFiles && cacheFileExists(cacheItem.fileName))) {
									audioCacheService.setCompleted(url, false);
									result = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (keepFiles && cacheFileExists(cacheItem.fileName)) {
									audioCacheService.setCompleted(url, true);
								} else {
									audioCacheService.setStatus(
											url,
											CacheItem.CacheStatus.NONE
									);
								}
								result = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService thisService = audioCacheService;
			}
			return result;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task never touches the adapter, and an uncancelled one refreshes it only
			// when an entry actually changed.
			if (!isCancelled()) {
				if (result && (recyclerView != null)) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {}
	}

	/**
	 * Each call starts a fresh task and keeps only the latest in cacheTask, which onStop cancels.
	 * Both service connections and the cache LOADED broadcast call this.
	 */
	private void startCacheSync() {
		cacheTask = new CacheSyncTask();
		if (cacheTask != null) {
			cacheTask.execute();
		}
	}

	/**
	 * Lower-cases "Podcast" and appends a suffix, giving "podcast_event".
	 */
	private static String getPlaybackEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Re-expands the playlist from the resource arrays through the manager service. A template
	 * playlist with this list's id, manual expand mode, play order, repeat OFF and episode item
	 * class is set as the manager's current playlist before the EXPAND request is sent. The
	 * request names the four resource arrays and the JSON file and asks for a save after
	 * expanding. Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
	 * it.
	 */
	private void refreshPlaylistFromResources() {
		Intent intent = new Intent(
			"com.belbedex.ghassanalshorbaji.Podcast_1580206523_220afed61e.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Podcast_1580206523_220afed61e_PlaylistManager.class
		);
		Playlist.PlaylistBuilder builder =
					new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast_1580206523_220afed61e/podcast_playlist_3";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.playOrder = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.belbedex.ghassanalshorbaji.Podcast_1580206523_220afed61e_Episode";
		
		Podcast_1580206523_220afed61e_PlaylistManager.setCurrentPlaylist(
			builder.build()
		);
		
		intent.putExtra(
			"com.belbedex.ghassanalshorbaji.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast_1580206523_220afed61e_track_files
		);
		intent.putExtra(
			"com.belbedex.ghassanalshorbaji.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast_1580206523_220afed61e_track_titles
		);
		intent.putExtra(
			"com.belbedex.ghassanalshorbaji.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast_1580206523_220afed61e_track_descriptions
		);
		intent.putExtra(
			"com.belbedex.ghassanalshorbaji.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast_1580206523_220afed61e_track_types
		);
		intent.putExtra(
			"com.belbedex.ghassanalshorbaji.PlaylistManager.extra.FILENAME",
			"Podcast_1580206523_220afed61e_playlist.json"
		);
		intent.putExtra(
			"com.belbedex.ghassanalshorbaji.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);
		// showProgress comes after startService, and if the menu has no refresh item yet the
		// request is remembered in progressActive.
		startService(intent);
		showProgress();
	}

	/**
	 * Creates the adapter on first use, or points an existing one at the current playlist and
	 * cache controller, and then restores the saved scroll position. Pending auto-play runs here
	 * only if the service is preparing, or is paused on a different playlist. The auto-play flags
	 * are cleared in any case, so the request is used up even when no track is started.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		PlaylistAdapter adapter;
		// The first adapter receives the cache service as it is now, possibly null; the cache
		// connection sets the controller later.
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				audioCacheService,
				R.layout.podcast_list_row_podcast_1580206523_220afed61e
			);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				// A null cache service leaves the adapter's current controller in place; onStop
				// and the cache disconnect clear it explicitly.
				if (audioCacheService != null) {
					adapter.setCacheController(audioCacheService);
				}
			}
		}

		// The scroll is restored on every update, so a reload lands on the position last stored by
		// saveListPosition.
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList =
					playlist.isSamePlaylist(
						audioService.getPlaylist()
					);
				// Example: with the service paused on another playlist and autoPlayTrack 4, track
				// 4 of this list starts. With the service playing normally, the request is
				// dropped.
				if (audioService.isPreparing() ||
					(audioService.isPaused() && !sameList)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean sameList =
					playlist.isSamePlaylist(
						audioService.getPlaylist()
					);
				if (audioService.isPreparing() ||
					(audioService.isPaused() && !sameList)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Play order applied when the playlist is built in onCreate or in
	 * refreshPlaylistFromResources, and again on each load or expand broadcast.
	 */
	private Playlist.PlayOrder getShuffleMode() {
		Playlist.PlayOrder result = Playlist.PlayOrder.SEQUENTIAL;
		if (result == null) {
			if (playlist != null) {
				result = playlist.playOrder;
			} else if (audioService != null) {
				result = audioService.getPlayOrder();
			} else {
				result = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Reads "listIndex" from this activity's private preferences, default 0, as written by
	 * saveListPosition.
	 */
	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int position = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Stores the first fully visible row. If no row is fully visible, -1 is returned and stored as
	 * 0. When a playlist exists, its playback state name and current index are also stored. Runs
	 * from onPause and before a manual refresh.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit() writes synchronously, so the position is stored before the activity
					// pauses further or the refresh starts.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Registered in onStart and removed in onStop for the results SetRingtoneService broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.belbedex.ghassanalshorbaji.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.belbedex.ghassanalshorbaji.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager's answers. LOADED and EXPANDED both install the manager's current
	 * playlist, set repeat OFF and the play order, pass it to the service and refresh the adapter.
	 * LOADED also saves it, while EXPANDED hides progress. NOT_LOADED falls back to expanding from
	 * resources, and an ERROR with status ERROR_EXPANDING hides progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.belbedex.ghassanalshorbaji.Podcast_1580206523_220afed61e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service list
				// with the previous list. A service with no playlist also counts as the same
				// playlist.
				boolean samePlaylist = false;
				if (audioService != null) {
					Playlist list = audioService.getPlaylist();
					if ((list == null) ||
						list.isSamePlaylist(playlist)) {
						samePlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder playOrder = getShuffleMode();
				Playlist currentList = Podcast_1580206523_220afed61e_PlaylistManager.getCurrentPlaylist();
				if (currentList != null) {
					playlist = currentList;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					setPlaylistOnService(playlist);
					updateAdapter();
					savePlaylist();

					// samePlaylist can only be true when audioService was non-null above, and in
					// that case the service gets the new instance even if setPlaylistOnService
					// left it alone.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("com.belbedex.ghassanalshorbaji.Podcast_1580206523_220afed61e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays,
				// and that answer comes back as PLAYLIST_EXPANDED.
				refreshPlaylistFromResources();
			} else if ("com.belbedex.ghassanalshorbaji.Podcast_1580206523_220afed61e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = false;
				if (audioService != null) {
					Playlist list = audioService.getPlaylist();
					if ((list == null) ||
						list.isSamePlaylist(playlist)) {
						samePlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder playOrder = getShuffleMode();
				Playlist currentList = Podcast_1580206523_220afed61e_PlaylistManager.getCurrentPlaylist();
				if (currentList != null) {
					playlist = currentList;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					setPlaylistOnService(playlist);
					updateAdapter();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				// Progress is hidden even when the manager had no current playlist, so the spinner
				// cannot stay on after an expand.
				hideProgress();
			} else if ("com.belbedex.ghassanalshorbaji.Podcast_1580206523_220afed61e.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.belbedex.ghassanalshorbaji.Podcast_1580206523_220afed61e.PlaylistManager.broadcast.ERROR".equals(action)) {
				String val = intent.getStringExtra(
						"com.belbedex.ghassanalshorbaji.PlaylistManager.extra.STATUS"
				);
				if (val != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
					// not a constant, so the STATUS extra must hold an exact enum name.
					PlaylistStatus status = PlaylistStatus.valueOf(val);
					switch (status) {
						case ERROR_EXPANDING: {
							hideProgress();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Follows playback broadcasts, but only while the service plays this activity's playlist.
	 * State changes redraw the list, position changes move the seek bar and time label, and errors
	 * show their message in the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Broadcasts about another playlist are dropped before any action is checked, so even
			// error messages for it never show here.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.belbedex.ghassanalshorbaji.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.STATE");
				final int type = intent.getIntExtra("com.belbedex.ghassanalshorbaji.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.belbedex.ghassanalshorbaji.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is null after onStop, and position updates are skipped until it is
				// set again.
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra(
							"com.belbedex.ghassanalshorbaji.extra.SEEK_POSITION",
							0
					);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
				}
			} else if ("com.belbedex.ghassanalshorbaji.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.belbedex.ghassanalshorbaji.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.belbedex.ghassanalshorbaji.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Follows cache-service broadcasts. Status changes redraw the list, a deletion toasts only for
	 * URLs in this playlist, a finished cache load starts a reconciliation, and errors with text
	 * are toasted.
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
			} else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.belbedex.ghassanalshorbaji.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String url = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUrl(url);
					}
				}
			} else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					// indexOfUrl returns -1 for URLs that are not in this playlist, so deletions
					// elsewhere stay silent.
					if (playlist != null && playlist.indexOfUrl(url) != -1) {
						Toast.makeText(
								Podcast_1580206523_220afed61e.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG
						).show();
					}
				}
			} else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.FILENAME");
				if (filename != null) {
					// Both the shared "audio_cache.dat" and this activity's own cache file trigger
					// a sync, matching the select-then-merge order used when binding.
					if (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast_1580206523_220afed61e_cache.dat")) {
						startCacheSync();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(
							Podcast_1580206523_220afed61e.this,
							message,
							Toast.LENGTH_LONG
					).show();
				}
			}
		}
	}

	/**
	 * On connect, the service is taken from the binder's reference. A service with no playlist, or
	 * an empty one, is given this list. A service already on the same playlist has its instance
	 * adopted by the activity and the adapter, so both share one list object. A service on any
	 * other playlist is left unchanged. Then the cache sync and any pending auto-play run.
	 */
	private ServiceConnection audioServiceConnection =
			new ServiceConnection() {
				@Override
				public final void onServiceConnected(
						ComponentName className,
						IBinder service) {
					ServiceBinder binder = (ServiceBinder)service;
					// Everything below depends on the binder exposing the service through
					// serviceRef.
					audioService = (AudioService)(binder.serviceRef.get());
					audioServiceBound = true;
					if (playlist != null && audioService != null) {
						Playlist list = audioService.getPlaylist();
						if ((list == null) ||
								(list != null && list.size() == 0)) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setActive(true);
						} else if (playlist.isSamePlaylist(list)) {
							// After this assignment the activity and the service share one
							// playlist object, so index and state changes made by either are
							// visible to both.
							playlist = list;
							audioService.playerType = 2;
							audioService.setActive(true);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(list);
							}
						}
						// Runs once a playlist exists, even when the service keeps another
						// playlist.
						startCacheSync();
						// Unlike updateAdapter, this path starts the requested track whatever the
						// service's state is.
						if (autoPlayTrack >= 0) {
							playTrackAt(autoPlayTrack);
							autoPlayTrack = -1;
							autoPlayPending = false;
						} else if (autoPlayPending) {
							playTrackAt(0);
							autoPlayPending = false;
						}
					}
					supportInvalidateOptionsMenu();
				}

				@Override
				public final void onServiceDisconnected(
						ComponentName className) {
					// Only the bound flag changes; the service reference and the binding flag are
					// left as they are.
					audioServiceBound = false;
				}
			};

	/**
	 * On connect, the shared cache file is selected before this activity's file is merged into it.
	 * The audio service is reactivated if it plays this playlist, the adapter gets the cache
	 * controller and a sync starts. On disconnect, the adapter loses the controller.
	 */
	private ServiceConnection cacheServiceConnection =
			new ServiceConnection() {
				@Override
				public final void onServiceConnected(
						ComponentName className,
						IBinder service) {
					ServiceBinder binder = (ServiceBinder)service;
					audioCacheService =
							(AudioCacheService)binder.serviceRef.get();
					cacheServiceBound = true;
					// The service call is made right after the cast; the connection code relies on
					// the binder's reference being set.
					audioCacheService.selectCache(
							"audio_cache.dat"
					);
					audioCacheService.mergeCache(
							"Podcast_1580206523_220afed61e_cache.dat"
					);
					// Reactivation happens only when the service is on this playlist, so a service
					// playing another list is left untouched.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						audioService.setActive(true);
					}
					PlaylistAdapter playlistAdapter =
							(PlaylistAdapter)recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setCacheController(audioCacheService);
					}
					startCacheSync();
				}

				@Override
				public final void onServiceDisconnected(
						ComponentName className) {
					// itemLoader and the adapter's controller are cleared, but audioCacheService
					// keeps its reference until onStop.
					cacheServiceBound = false;
					itemLoader = null;
					PlaylistAdapter playlistAdapter =
							(PlaylistAdapter)recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setCacheController(null);
					}
				}
			};

	/**
	 * Each run flips the time label between visible and invisible, so repeated runs make it blink.
	 * BlinkScheduler decides when the runs happen.
	 */
	private BlinkScheduler blinkScheduler =
			new BlinkScheduler(
					new Runnable() {
						@Override
						public final void run() {
							if (currentTimeView != null) {
								currentTimeView.setVisibility(
										blinkVisible ?
												View.VISIBLE :
												View.INVISIBLE
								);
								// Toggled only while the label exists, so the phase does not
								// advance while the layout lacks the view.
								blinkVisible = !blinkVisible;
							}
						}
					}
			);

	// Updates the seek bar and elapsed time once a second while playing
	private Runnable progressUpdater =
			new Runnable() {
				@Override
				public final void run() {
					if (audioService != null && seekBar != null) {
						int position = audioService.getPosition();
						seekBar.setProgress(position);
						// A position of -1 is shown as "0:00" instead of being formatted.
						if (position != -1) {
							setCurrentTimeText(TimeFormatter.formatMillis(position));
						} else {
							setCurrentTimeText("0:00");
						}
						// Reposts itself only while the service reports playing, so after a pause
						// or stop it must be posted again to resume updates.
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			};

	/**
	 * True only when both the service and a playlist exist and the service's playlist is the same
	 * playlist; prev, next and the service receiver use this check.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Expands the refresh item's action view if the menu exists. If it does not, progressActive
	 * records the request, and onCreateOptionsMenu calls this again once the item has been found.
	 */
	private void showProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	private void hideProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * Below API 23 the write-settings permission is granted at install, so the answer is true
	 * there; from API 23 Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >=
				Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1580206523_220afed61e_activity_title);
	}

	@Override
	protected void onToolbarSwatchReady(
			int swatchColor,
			int textColor) {
		// A swatch value of -1 leaves toolbarColor at its previous value.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the static checker shared by all instances, passing this activity and
		// "material".
		return navigationHelper.isReachable(this, "material");
	}
	
	/**
	 * Handles the player buttons. Play, pause and stop send the matching action to the service.
	 * Prev and next drive the service when it plays this playlist; otherwise they only move the
	 * local cursor and redraw the list. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and
	 * back to OFF, with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Play first gives this playlist to the service, so pressing play always
					// switches the service to this list, at its current index or 0 without a list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
					);
					intent.putExtra(
							"com.belbedex.ghassanalshorbaji.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0
					);
					intent.putExtra(
						"com.belbedex.ghassanalshorbaji.extra.PLAYER_TYPE",
						2
					);
					startService(intent);
					getPlaybackEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is busy with another list, prev and next must not reach it, so
				// only the local cursor moves.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
					).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
					).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.PlayOrder mode = getShuffleMode();
				if (mode == Playlist.PlayOrder.SEQUENTIAL) {
					mode = Playlist.PlayOrder.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					mode = Playlist.PlayOrder.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Example: the mode is ONE_TRACK, so the next state is ALL_TRACKS with the
				// "repeating all songs" toast. Without a playlist the mode counts as OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF: {
						setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song)
						);
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs)
						);
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off)
						);
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, which mean no valid row, are ignored.
		if (position < 0) return;
		
		Intent intent = new Intent(this, Podcast_1580206523_220afed61e_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		
		// The playlist is set as the manager's current playlist before the episode screen starts,
		// and that screen is given only a TRACK_INDEX into it.
		Podcast_1580206523_220afed61e_PlaylistManager.setCurrentPlaylist(
			playlist
		);

		// The intent is not started directly but handed to AdLoader.showInterstitial inside an
		// ActivityLauncher.
		AdLoader.showInterstitial(
			this,
			new ActivityLauncher(this, intent)
		);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is shown as an action with its icon when enabled, and removed from the
		// menu otherwise.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed and its reference stored for
		// show/hideProgress. A progress request made earlier is replayed now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				showProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Go to current track" is visible only when the service plays this playlist and the list
		// has a current index. Receivers and the service connection call
		// supportInvalidateOptionsMenu so this is recomputed.
		MenuItem currentTrackItem =
			menu.findItem(R.id.goto_current_track);
		if (currentTrackItem != null) {
			boolean hasCurrent = false;
			if (playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(
					audioService.getPlaylist()
				);
				int currentIndex = playlist.getCurrentIndex();
				hasCurrent = isPlaying && (currentIndex != -1);
			}
			currentTrackItem.setVisible(hasCurrent);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		boolean handled = false;

		// Ids that leave handled false, including the shuffle items, fall through to the
		// superclass.
		switch (item.getItemId()) {
			case R.id.goto_current_track : {
				boolean hasCurrent = false;
				boolean hasPlaylist = (playlist != null) && (audioService != null);
				int currentIndex = -1;
				if (hasPlaylist) {
					boolean isPlaying = playlist.isSamePlaylist(
						audioService.getPlaylist()
					);
					currentIndex = playlist.getCurrentIndex();
					hasCurrent = isPlaying && (currentIndex != -1);
				}
				if (hasCurrent) {
					intent = new Intent(
						this,
						Podcast_1580206523_220afed61e_Episode.class
					);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast_1580206523_220afed61e_PlaylistManager.setCurrentPlaylist(
						playlist
					);
					startActivity(intent);
				} else {
					Toast.makeText(
						this,
						R.string.no_current_track,
						Toast.LENGTH_LONG
					).show();
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before the rebuild, so updateAdapter can restore it
				// when the expanded list arrives.
				saveListPosition();
				refreshPlaylistFromResources();
				getPlaybackEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;

				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;

				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						null
					);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						null
					);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						null
					);
					handled = true;
				}
				break;
			}
			case R.id.share: {
				String message = "";
				// Share text comes first from the service: its now-playing text, unless it equals
				// the "no track" string, followed by the current item's URL. Without a current
				// service track, the local current item is described with buildTrackTitle, and the
				// activity name is the last fallback.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String pinnedTitle = audioService.getNowPlayingText();
					// Comparing with R.string.no_track keeps a placeholder text from being shared
					// as a title.
					if (pinnedTitle != null &&
						pinnedTitle.length() > 0 &&
						!pinnedTitle.equals(getString(R.string.no_track))) {
						message = getString(
								R.string.listening_to,
								pinnedTitle
						);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.url;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						message = buildTrackTitle(playlist.getCurrentItem());
					}
				}
				if (message.length() == 0) {
					message = getString(
							R.string.listening_to,
							ActivityUtils.getActivityName(this, activityId)
					);
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				handled = true;
				startActivity(intent);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(intent);
				}
				handled = true;
				break;
			}
		}
		// Returns true for each id handled here; anything else is left to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Applies a repeat mode to the service and the playlist, then stores its enum name under
	 * "REPEAT_MODE" in the preferences file named here. A toast appears only for a non-empty
	 * message, so the menu items, which pass null, stay silent.
	 */
	private void setRepeatMode(
		Playlist.RepeatMode repeatMode,
		String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings =
			getSharedPreferences(
				"com.belbedex.ghassanalshorbaji.SoundBoardActivity",
				MODE_PRIVATE
			);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		// The shared toast is reused, so rapid taps replace its text instead of stacking several
		// toasts.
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

	/**
	 * Sets this instance as the manager's current playlist and then asks the manager to SAVE it to
	 * the JSON file; the manager answers with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.belbedex.ghassanalshorbaji.Podcast_1580206523_220afed61e.PlaylistManager.action.SAVE",
			null,
			this,
			Podcast_1580206523_220afed61e_PlaylistManager.class
		);
		String filename = "Podcast_1580206523_220afed61e_playlist.json";
		intent.putExtra(
			"com.belbedex.ghassanalshorbaji.PlaylistManager.extra.FILENAME",
			filename
		);
		// Setting the current playlist before startService is the order this path relies on, with
		// the SAVE request sent after this instance has been set.
		Podcast_1580206523_220afed61e_PlaylistManager.setCurrentPlaylist(
			playlist
		);
		startService(intent);
	}

	/**
	 * Moves the playlist's cursor to the index, then takes the track from the adapter rather than
	 * the playlist, so without an adapter nothing plays. The service gets this playlist, is
	 * activated and receives a PLAY intent. If the cache service has stored progress of 0 or more
	 * for the URL, the intent includes it as SEEK_TO so playback resumes there.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem track = null;
		// The adapter's item at the index must exist; a null item stops here, after the cursor has
		// already moved.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			track = adapter.getItem(index);
		}
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent intent =
					new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
					);
				intent.putExtra("com.belbedex.ghassanalshorbaji.extra.TRACK_INDEX", index);
				if (audioCacheService != null) {
					int seekPosition = audioCacheService.getProgress(track.url);
					if (seekPosition >= 0) {
						intent.putExtra("com.belbedex.ghassanalshorbaji.extra.SEEK_TO", seekPosition);
					}
				}
				startService(intent);
				// Clearing the cached view makes the next status update look the title view up
				// again.
				titleView = null;
				// If the service is not bound yet, the same PLAY intent is used to bind, so later
				// calls find audioService set.
				if (!audioServiceBound) {
					audioServiceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Sets up the list, then restores saved dialog, status and menu flags. It reads the auto-play
	 * extra and obtains a playlist. If the manager is idle, an expandable playlist is requested
	 * from the saved file, while a fixed playlist is built from resources and shown at once. If
	 * the manager is busy, only the menu flags are worked out and progress is shown while it
	 * expands. Loaded lists arrive through PlaylistManagerReceiver, which is registered in
	 * onStart.
	 */
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1580206523_220afed61e_activity_title);

		recyclerView = (RecyclerView)findViewById(
				R.id.recycler
		);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// The id is fetched only once per instance, while it is still -1.
		if (activityId == -1) {
			activityId = ActivityUtils.getActivityId(this);
		}

		boolean trackInfoPending = false;
		// A pending track or an open details dialog marks track info as pending, and that changes
		// the age limit passed to refreshPlaylist below.
		if (savedInstanceState != null) {
			showingTrackInfo =
				savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(
				"LastBad7Html"
			);
			pendingTrack =
				savedInstanceState.getParcelable(
					"GettingTrackInfo"
				);
			if (pendingTrack != null) {
				trackInfoPending = true;
			}

			trackInfoTitle =
				savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
				savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
				savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
				savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			progressActive =
				savedInstanceState.getBoolean(
					"StartProgressWhenActionReady"
				);
			needRefreshAction =
				savedInstanceState.getBoolean(
					"NeedRefreshAction"
				);
			playlistExpandable = savedInstanceState.getBoolean(
				"PlaylistIsExpandable"
			);
		}

		// Only the AutoPlayTrack extra is kept, with -1 when absent; auto-play of the first track
		// starts as not pending.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(
					"AutoPlayTrack",
					-1
			);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// The manager's load or expand work is not started again while it is already running.
		if (!Podcast_1580206523_220afed61e_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(
					this,
					R.array.Podcast_1580206523_220afed61e_track_types,
					R.array.Podcast_1580206523_220afed61e_track_files
				);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Normally a saved file up to one day old (DateUtils.DAY_IN_MILLIS, 86,400,000 ms)
				// is accepted. With track info showing or pending, 0 is passed instead.
				refreshPlaylist(
					!showingTrackInfo && !trackInfoPending ?
						DateUtils.DAY_IN_MILLIS :
						0L
				);
			} else {
				// A fixed playlist is built from the four resource arrays and installed right
				// away, so no manager broadcast is needed for it.
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast_1580206523_220afed61e/podcast_playlist_3";
				builder = builder.fromResources(
					this,
					R.array.Podcast_1580206523_220afed61e_track_files,
					R.array.Podcast_1580206523_220afed61e_track_titles,
					R.array.Podcast_1580206523_220afed61e_track_descriptions,
					R.array.Podcast_1580206523_220afed61e_track_types
				);
				builder.expandMode = Playlist.ExpandMode.MANUAL;
				builder.playOrder = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClassName = "com.belbedex.ghassanalshorbaji.Podcast_1580206523_220afed61e_Episode";
				
				playlist = builder.build();

				updateAdapter();
			}
		} else {
			// After recreation these flags were already restored from the saved state, so they are
			// computed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(
						this,
						R.array.Podcast_1580206523_220afed61e_track_types,
						R.array.Podcast_1580206523_220afed61e_track_files
					);
				needRefreshAction = playlistExpandable;
			}
			// Progress is shown only while the manager is expanding; a load in progress shows
			// nothing.
			if (Podcast_1580206523_220afed61e_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
		
		Display display =
			((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The display rotation at creation is recorded in lastRotation.
			lastRotation = display.getRotation();
		}
	}

	/**
	 * The request codes are the CONTEXT_SET_* ids passed to requestPermissions. A grant runs
	 * setAsRingtone for pendingTrackIndex with the matching type, and a denial does nothing. An
	 * empty result array, as for an interrupted request, counts as a denial. Other codes go to the
	 * superclass. The pending pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(
	int requestCode,
	String[] permissions,
	int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_SET_RINGTONE: {
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(
						pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE
					);
				}
				break;
			}
			case CONTEXT_SET_NOTIFICATION: {
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(
						pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION
					);
				}
				break;
			}
			case CONTEXT_SET_ALARM: {
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(
						pendingTrackIndex,
						RingtoneManager.TYPE_ALARM
					);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(
					requestCode,
					permissions,
					grantResults
				);
				break;
			}
		}
		// Cleared even for unrelated request codes, so any permission answer ends a pending
		// ringtone request.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returning from the write-settings screen, the result code is ignored and the permission is
	 * checked again. If it was granted and a request is still pending, the chain continues to the
	 * storage-permission step; otherwise the pending pair is dropped.
	 */
	@Override public void onActivityResult(
			int requestCode,
			int resultCode,
			Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 &&
						pendingTrackIndex != -1) {
						requestStorageAndSetRingtone(
							pendingRequestCode,
							pendingTrackIndex
						);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		// The superclass receives every result, including REQUEST_WRITE_SETTINGS.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Context menu items carry the action in the group id and the track position in the item id,
	 * as added in onContextMenu. Item id -1 goes to the superclass.
	 */
	@Override 
	public boolean onContextItemSelected(MenuItem item) {
		// Starts as true, so any known group reports the item as handled even when its action is
		// skipped by a flag or a null check; only unknown groups fall back to the superclass.
		boolean bDone = true;
		
		final int position = item.getItemId();
		final int groupId = item.getGroupId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		// Track info only records the track and opens the progress dialog. onPrepareDialog then
		// starts the matching fetch task.
		if (groupId == CONTEXT_TRACK_INFO) {
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					pendingTrack = track;
					showDialog(progressId);
				}
			}
			return true;
		}

		Intent intent = null;

		// Each ringtone-type entry acts only while its requested flag is set. With write-settings
		// access it goes straight to the storage step; without it the system settings screen comes
		// first.
		switch (groupId) {
			case CONTEXT_SET_RINGTONE: {
				if (ringtoneRequested) {
					if (canWriteSettings()) {
						requestStorageAndSetRingtone(
							CONTEXT_SET_RINGTONE,
							position
						);
					} else {
						requestWriteSettingsAndSetRingtone(
							CONTEXT_SET_RINGTONE,
							position
						);
					}
				}
				break;
			}
			case CONTEXT_SET_NOTIFICATION: {
				if (notificationRequested) {
					if (canWriteSettings()) {
						requestStorageAndSetRingtone(
							CONTEXT_SET_NOTIFICATION,
							position
						);
					} else {
						requestWriteSettingsAndSetRingtone(
							CONTEXT_SET_NOTIFICATION,
							position
						);
					}
				}
				break;
			}
			case CONTEXT_SET_ALARM: {
				if (alarmRequested) {
					if (canWriteSettings()) {
						requestStorageAndSetRingtone(
							CONTEXT_SET_ALARM,
							position
						);
					} else {
						requestWriteSettingsAndSetRingtone(
							CONTEXT_SET_ALARM,
							position
						);
					}
				}
				break;
			}
			// Sharing from the context menu describes the chosen row, not the playing track, and
			// runs only while shareEnabled is set.
			case CONTEXT_SHARE:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							String message = buildTrackTitle(track);
							if (message.length() == 0) {
								message = getString(
									R.string.listening_to,
									ActivityUtils.getActivityName(this, activityId)
								);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(
									Intent.EXTRA_TEXT,
									message
							);
						} else {
							Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG
							).show();
						}
					} else {
						Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
						).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case CONTEXT_PLAY: {
				playTrackAt(position);
				getPlaybackEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Remote, non-live tracks are downloaded with a play PendingIntent attached, so
			// playback can start when the file is ready. With the cache service bound it is called
			// directly; otherwise a DOWNLOAD intent with AUTOPLAY extras starts the service.
			case CONTEXT_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null &&
						track.isRemote() &&
						!track.type.isLiveStream()) {
						// A fresh request code per download keeps the PendingIntent separate from
						// those of other tracks.
						int requestCode = RequestCodes.next();
						PendingIntent playIntent =
							createPlayPendingIntent(
								this,
								playlist,
								position,
								track.title,
								requestCode
							);
						if (playIntent != null) {
							// Both paths pass the same three values: the URL, the autoplay flag
							// (true) and the PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(
									track.url,
									false,
									true,
									playIntent
								);
							} else {
								intent = new Intent(
										"com.belbedex.ghassanalshorbaji.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra(
										"com.belbedex.ghassanalshorbaji.extra.FROM_URI",
										track.url
								);
								intent.putExtra(
										"com.belbedex.ghassanalshorbaji.extra.AUTOPLAY",
										true
								);
								intent.putExtra(
										"com.belbedex.ghassanalshorbaji.extra.AUTOPLAY_INTENT",
										playIntent
								);
								startService(intent);
							}
							getPlaybackEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG
							).show();
						}
					}
				}
				break;
			}
			case CONTEXT_DOWNLOAD: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null &&
						track.isRemote() &&
						!track.type.isLiveStream()) {
						// A plain download takes the same direct-or-intent route as
						// download-and-play, with AUTOPLAY false and no PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.download(track.url, false);
						} else {
							intent = new Intent(
								"com.belbedex.ghassanalshorbaji.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);
							intent.putExtra(
								"com.belbedex.ghassanalshorbaji.extra.FROM_URI",
								track.url
							);
							intent.putExtra(
								"com.belbedex.ghassanalshorbaji.extra.AUTOPLAY",
								false
							);
							startService(intent);
						}
					}
				}
				break;
			}
			case CONTEXT_CANCEL_DOWNLOAD: {
				// Cancelling needs the bound service; there is no intent fallback.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						audioCacheService.cancelDownload(track.url);
					}
				}
				break;
			}
			case CONTEXT_STREAM: {
				playTrackAt(position);
				getPlaybackEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case CONTEXT_STOP: {
				boolean sameList = false;
				boolean currentTrack = false;
				if ((audioService != null) && (playlist != null)) {
					sameList =
						playlist.isSamePlaylist(audioService.getPlaylist());
					// Stop and pause act only when the row is the service's current track of this
					// playlist; for any other row the entry does nothing.
					currentTrack = sameList && playlist.isCurrent(position);
				}
				if (sameList && currentTrack) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(intent);
				}
				break;
			}
			case CONTEXT_PAUSE: {
				boolean sameList = false;
				boolean currentTrack = false;
				if ((audioService != null) && (playlist != null)) {
					sameList =
						playlist.isSamePlaylist(audioService.getPlaylist());
					currentTrack = sameList && playlist.isCurrent(position);
				}
				if (sameList && currentTrack) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(intent);
				}
				break;
			}
			// Rewind on the service's current track seeks to 0 and resets the stored progress. For
			// any other track it only resets the stored progress, which needs the cache service.
			// The list is redrawn only if something changed.
			case CONTEXT_REWIND: {
				boolean sameList = false;
				boolean currentTrack = false;
				boolean hasPlaylist = false;
				if ((audioService != null) && (playlist != null)) {
					hasPlaylist = true;
					sameList =
						playlist.isSamePlaylist(audioService.getPlaylist());
					currentTrack = sameList && playlist.isCurrent(position);
				}
				if (hasPlaylist) {
					boolean updated = false;
					if (sameList && currentTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUrl(position),
									0
							);
						}
						updated = true;
					} else {
						// Without the cache service a non-current track has nothing to rewind, so
						// updated stays false and no redraw happens.
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUrl(position),
									0
							);
							updated = true;
						}
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deleting a cached file works with the service bound or, through a DELETE intent,
			// without it.
			case CONTEXT_DELETE: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(track.url);
						} else {
							intent = new Intent(
								"com.belbedex.ghassanalshorbaji.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);
							intent.putExtra(
								"com.belbedex.ghassanalshorbaji.extra.FROM_URI",
								track.url
							);
							startService(intent);
						}
					}
				}
				break;
			}
			default: {
				bDone = false;
				break;
			}
		}
		return bDone || super.onContextItemSelected(item);
	}

	/**
	 * Builds the entries for one row, using the action as group id and the row position as item id
	 * for onContextItemSelected. Remote tracks that are not cached get download, stream, cancel
	 * and control entries based on their cache status. All other tracks get play, pause, stop,
	 * rewind and delete based on the playlist's playback state. Share is added whenever enabled.
	 */
	@Override
	public void onContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem track = playlist.getItem(position);
		if (track != null) {
			menu.setHeaderTitle(track.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Without the cache service none of the playback or download entries are added; only share
		// can appear.
		if (audioCacheService != null) {
			boolean currentTrack =
				(audioService != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				playlist.isCurrent(position);

			// Example: a remote URL that is not a local file and not cached takes this branch; a
			// bundled asset or an already cached download takes the other.
			if ((track != null) &&
				track.isRemote() &&
				!track.isLocalFile() &&
				!audioCacheService.isCached(track.url)) {
				if (downloadEnabled) {
					CacheItem.CacheStatus status = audioCacheService.getStatus(track.url);
					// Downloading is offered unless the track is queued, downloading, downloaded
					// or playing. Download-and-play is also hidden while the track streams.
					boolean canDownload =
						(status != CacheItem.CacheStatus.QUEUED &&
							status != CacheItem.CacheStatus.DOWNLOADING &&
							status != CacheItem.CacheStatus.DOWNLOADED &&
							status != CacheItem.CacheStatus.PLAYING
						);
					if (canDownload) {
						// The status is read again here; it is the same call as the one used for
						// canDownload.
						if (audioCacheService.getStatus(track.url) != CacheItem.CacheStatus.STREAMING) {
							menu.add(
								CONTEXT_DOWNLOAD_AND_PLAY,
								position,
								0,
								R.string.audio_context_menu_download_and_play
							);
						}

						menu.add(
							CONTEXT_DOWNLOAD,
							position,
							0,
							R.string.audio_context_menu_download
						);
					}
				}

				// Example: status DOWNLOADING gives no download entries and no stream entry, but
				// it does give the cancel entry.
				if (audioCacheService.getStatus(track.url) == CacheItem.CacheStatus.DOWNLOADING) {
					menu.add(
						CONTEXT_CANCEL_DOWNLOAD,
						position,
						0,
						R.string.audio_context_menu_cancel_download
					);
				}

				CacheItem.CacheStatus status = audioCacheService.getStatus(track.url);
				// Streaming is offered unless the track is streaming, downloading, downloaded or
				// playing; QUEUED still allows it.
				boolean canStream =
					(status != CacheItem.CacheStatus.STREAMING &&
						status != CacheItem.CacheStatus.DOWNLOADING &&
						status != CacheItem.CacheStatus.DOWNLOADED &&
						status != CacheItem.CacheStatus.PLAYING
					);
				if (canStream) {
					menu.add(
						CONTEXT_STREAM,
						position,
						0,
						R.string.audio_context_menu_stream
					);
				}
				// Pause is offered only while playing. Stop is offered while playing or paused,
				// and rewind is offered when the service position is past 0. For tracks other than
				// the current one, rewind follows the stored progress instead.
				if (currentTrack && audioService.isPlaying()) {
					menu.add(
						CONTEXT_PAUSE,
						position,
						0,
						R.string.audio_context_menu_pause
					);
				}
				if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(
						CONTEXT_STOP,
						position,
						0,
						R.string.audio_context_menu_stop
					);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(
							CONTEXT_REWIND,
							position,
							0,
							R.string.audio_context_menu_rewind
						);
					}
				} else if (audioCacheService.getProgress(track.url) > 0) {
					menu.add(
						CONTEXT_REWIND,
						position,
						0,
						R.string.audio_context_menu_rewind
					);
				}
			} else {
				// This is the state copied from the service by setPlaylistOnService, not a fresh
				// query to the service.
				AudioService.PlaybackState playbackState = playlist.playbackState;
				// Play is offered unless this row is the current track and is already playing.
				if (!currentTrack ||
					(playbackState != AudioService.PlaybackState.Playing)) {
					menu.add(
						CONTEXT_PLAY,
						position,
						0,
						R.string.audio_context_menu_play
					);
				}
				if (currentTrack) {
					if (playbackState == AudioService.PlaybackState.Playing ||
						playbackState == AudioService.PlaybackState.Preparing) {
						menu.add(
							CONTEXT_PAUSE,
							position,
							0,
							R.string.audio_context_menu_pause
						);
					}

					// Stop is offered for the current track in any state other than Stopped.
					if (playbackState != AudioService.PlaybackState.Stopped) {
						menu.add(
							CONTEXT_STOP,
							position,
							0,
							R.string.audio_context_menu_stop
						);
					}

					if ((audioService != null) &&
						audioService.getPosition() > 0) {
						menu.add(
							CONTEXT_REWIND,
							position,
							0,
							R.string.audio_context_menu_rewind
						);
					}
				} else if (audioCacheService.getProgress(track.url) > 0) {
					menu.add(
						CONTEXT_REWIND,
						position,
						0,
						R.string.audio_context_menu_rewind
					);
				}
				// Delete is offered only for tracks the cache service reports as cached.
				if (track != null && audioCacheService.isCached(track.url)) {
					menu.add(
						CONTEXT_DELETE,
						position,
						0,
						R.string.audio_context_menu_delete
					);
				}
			}
		}
		// Share is added outside the cache check, so it appears even while the cache service is
		// unbound.
		if (shareEnabled) {
			menu.add(
					CONTEXT_SHARE,
					position,
					0,
					R.string.audio_context_menu_share
			);
		}
	}

	/**
	 * The list position is saved each time the activity is paused, and retainingInstance is reset
	 * because a configuration-change retain sets it again.
	 */
	@Override 
	public void onPause() {
		super.onPause();

		saveListPosition();
		
		retainingInstance = false;
	}

	@Override 
	public void onResume() {
		super.onResume();
	}

	/**
	 * On returning to an expandable playlist the ad state is reset, and the list is re-synced with
	 * the manager's stored status. EXPANDED re-expands from resources, SAVED reloads the file with
	 * a one-day age limit, and any other status triggers nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			// readStatus returns the manager's stored status, not a broadcast, so it is available
			// even when no answer arrived while the activity was stopped.
			PlaylistStatus status =
				Podcast_1580206523_220afed61e_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylistFromResources();
			} else if (status == PlaylistStatus.SAVED) {
				refreshPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Set just before a configuration change retains state; onPause clears it again.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys must match those read in onCreate. The track-info scroll offset is captured only
	 * while the details dialog is showing and its view exists, and the pending track is written
	 * only when one exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Reading the live scroll view keeps the saved offset current; otherwise the last value
		// stored in trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
	}

	/**
	 * For the details dialog it fills each section and hides the heading, divider and text of any
	 * empty field. For the progress dialog it chooses how to fetch the pending track's details. A
	 * live stream with a new URL goes through PlaylistUrlTask, and a live stream whose URL equals
	 * lastBadHtml is shown without stats. An asset goes through AssetInfoTask, and anything else
	 * through RemoteInfoTask.
	 */
	@Override protected void onPrepareDialog(
			int id,
			Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// The views are filled only while showingTrackInfo is true and the inflated view exists,
		// so a dismissed dialog is not refilled.
		if (id == trackInfoDialog) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(
					R.id.title_text
				);
				if (titleText != null) {
					String title = null;
					if (trackInfoTitle != null &&
							trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					titleText.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Example: an empty artist hides artist_heading, artist_line and artist_text, so
				// the dialog shows no empty artist section.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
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

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}	
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Posted so the scroll runs after layout; before the text has height,
						// scrollTo could not reach the restored offset.
						final ScrollView scrollView =
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(
								new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(
											0,
											trackInfoScrollY
										);
									}
								}
							);
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}	
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == progressId) {
			final AudioItem track = pendingTrack;
			if (track != null) {
				// Live streams never use the asset or remote info tasks; they either resolve
				// through PlaylistUrlTask or show details without stats.
				if (track.type.isLiveStream()) {
					// A stream URL equal to lastBadHtml skips PlaylistUrlTask and shows the
					// details with ListenerStats.none(), which loadTrackInfo treats as no stats.
					if (isNewHtml(track.url)) {
						pendingTrack = track;
						InfoTask.InfoListener streamListener =
							new InfoTask.InfoListener() {
								@Override
								public final void onLoadInfo(
									ListenerStats stats) {
									loadTrackInfo(track, stats);
								}

								@Override
								public final void onInfoError(
									final String message) {
									// Errors clear the task state at once, and the UI work is
									// posted through the handler so it runs on the main thread
									// whatever thread reports the error.
									currentTask = null;
									pendingTrack = null;
									if (handler != null) {
										handler.post(
											new Runnable() {
												@Override
												public final void run() {
													removeDialog(progressId);
													Toast.makeText(
														Podcast_1580206523_220afed61e.this,
														message,
														Toast.LENGTH_LONG
													).show();
												}
											}
										);
									}
								}

								@Override
								public final void onCancel(ListenerStats stats) {
									// The cancel callback removes the dialog directly, without
									// posting through the handler.
									pendingTrack = null;
									currentTask = null;
									removeDialog(progressId);
								}
							};
						PlaylistUrlTask urlTask =
							new PlaylistUrlTask(
								streamListener
							);
						currentTask = urlTask;
						urlTask.execute(track.url);
						return;
					}
					loadTrackInfo(
						track,
						ListenerStats.none()
					);
					return;
				}
				pendingTrack = track;
				InfoTask.InfoListener infoListener =
					new InfoTask.InfoListener() {
						@Override
						public final void onLoadInfo(
							ListenerStats stats) {
							loadTrackInfo(track, stats);
						}

						@Override
						public final void onInfoError(final String message) {
							currentTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(
									new Runnable() {
										@Override
										public final void run() {
											removeDialog(progressId);
											Toast.makeText(
												Podcast_1580206523_220afed61e.this,
												message,
												Toast.LENGTH_LONG
											).show();
										}
									}
								);
							}
						}

						@Override
						public final void onCancel(ListenerStats stats) {
							pendingTrack = null;
							currentTask = null;
							removeDialog(progressId);
						}
					};

				// Assets are read through a file descriptor from the asset manager, not through a
				// URL.
				if (track.isAsset()) {
					AssetInfoTask assetTask =
						new AssetInfoTask(
							infoListener
						);
					currentTask = assetTask;
					try {
						String fullName = track.url;
						// Example: folder "audio" and url "ep1.mp3" give the asset path
						// "audio/ep1.mp3"; a null or empty folder leaves the URL unchanged.
						if (playlist.folder != null &&
								!"".equals(playlist.folder)) {
							fullName = playlist.folder + "/" + fullName;
						}
						assetTask.execute(
							getAssets().openFd(fullName)
						);
					} catch (IOException e) {
						// openFd throws for a missing asset and for one stored compressed; either
						// way the progress dialog is closed and the track's details are reported
						// as not available.
						e.printStackTrace();
						currentTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(
								new Runnable() {
									@Override
									public final void run() {
										removeDialog(progressId);
										Toast.makeText(
											Podcast_1580206523_220afed61e.this,
											R.string.getting_track_info_not_available,
											Toast.LENGTH_LONG
										).show();
									}
								}
							);
						}
					}
					return;
				}
				// Any other track is fetched remotely by its URL; the listener then calls
				// loadTrackInfo or reports the error.
				RemoteInfoTask remoteTask =
					new RemoteInfoTask(
						infoListener
					);
				currentTask = remoteTask;
				remoteTask.execute(track.url);
			} else {
				// With no pending track, for example after a failed restore, the dialog closes and
				// the details are reported as not available.
				if (handler != null) {
					handler.post(
						new Runnable() {
							@Override
							public final void run() {
								removeDialog(progressId);
								Toast.makeText(
									Podcast_1580206523_220afed61e.this,
									R.string.getting_track_info_not_available,
									Toast.LENGTH_LONG
								).show();
							}
						}
					);
				}
			}
		}
	}

	/**
	 * Each dialog is created once per id until removeDialog discards it, and onPrepareDialog
	 * refills it every time it is shown. The inflated details view is kept in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		if (id == trackInfoDialog) {
			// Inflated without a parent because the AlertDialog supplies the container.
			trackInfoView =
				LayoutInflater.from(this).inflate(
					R.layout.audio_track_info,
					null
				);
			AlertDialog.Builder dialogBuilder =
				new AlertDialog.Builder(this);
			dialog =
				dialogBuilder
					.setTitle(
						R.string.track_info_dialog_title
					).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
								DialogInterface dialog,
								int which) {
								// Both OK and cancel clear showingTrackInfo, so the next save
								// stops restoring the dialog.
								showingTrackInfo = false;
							}
						}
					).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(
								DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
					).create();
		} else if (id == progressId) {
			ProgressDialog progressDialog =
				new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling cancels the running fetch and removes the dialog, so the next showDialog
			// builds a fresh one. When no task is running, nothing is cleared here.
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrack = null;
							removeDialog(progressId);
						}
					}
				}
			);
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Cancels any info fetch and drops the track and service references before the superclass
	 * tears the activity down.
	 */
	@Override 
	public void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Binds AudioService without starting it, so with BIND_AUTO_CREATE the binding itself keeps
	 * the service alive while the activity is started. The cache service is started and bound with
	 * BIND_IMPORTANT, or its cache files are selected again if it is already bound. Each receiver
	 * is registered only while its field is null, matching the unregistration in onStop.
	 */
	@Override public void onStart() {
		super.onStart();

		// The play mode is read on every start, so a change made in PodcastPreferences takes
		// effect on return.
		playerType = PodcastPreferences.getPlayMode(this);

		// Both flags are checked so that a bind still waiting for its connection is not issued
		// twice.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent =
				new Intent(
					"com.belbedex.ghassanalshorbaji.audio.action.START",
					null,
					this,
					AudioService.class
				);
			intent.putExtra(
				"com.belbedex.ghassanalshorbaji.extra.PLAYER_TYPE",
				2
			);
			bindService(
				intent,
				audioServiceConnection,
				Context.BIND_AUTO_CREATE
			);
		}

		// The binding flag stays true until onStop, and the connection callback sets the bound
		// flag.
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent intent =
				new Intent(
					"com.belbedex.ghassanalshorbaji.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class
				);
			// The cache service is started before binding, so it keeps running after onStop
			// unbinds.
			startService(intent);
			bindService(
				intent,
				cacheServiceConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT
			);
		} else if (cacheServiceBound && audioCacheService != null) {
			// Repeats the shared-select then merge order used when the connection first arrives.
			audioCacheService.selectCache(
				"audio_cache.dat"
			);
			audioCacheService.mergeCache(
				"Podcast_1580206523_220afed61e_cache.dat"
			);
		}

		// All four receivers go through LocalBroadcastManager, so they receive only broadcasts
		// sent inside this app process.
		if (audioCacheReceiver == null) {
			IntentFilter audioCacheIntentFilter =
				new IntentFilter(
					"com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DOWNLOADED"
				);
			audioCacheIntentFilter.addAction(
				"com.belbedex.ghassanalshorbaji.AudioCache.broadcast.STATUS_CHANGE"
			);
			audioCacheIntentFilter.addAction(
				"com.belbedex.ghassanalshorbaji.AudioCache.broadcast.ALREADY_IN_CACHE"
			);
			audioCacheIntentFilter.addAction(
				"com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DELETED"
			);
			audioCacheIntentFilter.addAction(
				"com.belbedex.ghassanalshorbaji.AudioCache.broadcast.LOADED"
			);
			audioCacheIntentFilter.addAction(
				"com.belbedex.ghassanalshorbaji.AudioCache.broadcast.CANCELLED"
			);
			audioCacheIntentFilter.addAction(
				"com.belbedex.ghassanalshorbaji.AudioCache.broadcast.ERROR"
			);
			// The category is added to every filter here, the same way in each of the four blocks.
			audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(
					audioCacheReceiver,
					audioCacheIntentFilter
				);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter(
					"com.belbedex.ghassanalshorbaji.broadcast.STATE_CHANGED"
				);
			intentFilter.addAction(
				"com.belbedex.ghassanalshorbaji.broadcast.NOW_PLAYING_TEXT_CHANGED"
			);
			intentFilter.addAction(
				"com.belbedex.ghassanalshorbaji.broadcast.POSITION_CHANGED"
			);
			intentFilter.addAction(
				"com.belbedex.ghassanalshorbaji.broadcast.TRACK_CHANGED"
			);
			intentFilter.addAction(
				"com.belbedex.ghassanalshorbaji.broadcast.ERROR"
			);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
					audioServiceReceiver,
					intentFilter
				);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter(
					"com.belbedex.ghassanalshorbaji.SetRingtoneService.RINGTONE_SET"
				);
			intentFilter.addAction(
				"com.belbedex.ghassanalshorbaji.SetRingtoneService.ERROR"
			);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
					ringtoneReceiver,
					intentFilter
				);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter(
					"com.belbedex.ghassanalshorbaji.Podcast_1580206523_220afed61e.PlaylistManager.broadcast.PLAYLIST_LOADED"
				);
			intentFilter.addAction(
				"com.belbedex.ghassanalshorbaji.Podcast_1580206523_220afed61e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
			);
			intentFilter.addAction(
				"com.belbedex.ghassanalshorbaji.Podcast_1580206523_220afed61e.PlaylistManager.broadcast.PLAYLIST_SAVED"
			);
			intentFilter.addAction(
				"com.belbedex.ghassanalshorbaji.Podcast_1580206523_220afed61e.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
			);
			intentFilter.addAction(
				"com.belbedex.ghassanalshorbaji.Podcast_1580206523_220afed61e.PlaylistManager.broadcast.ERROR"
			);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(
					playlistReceiver,
					intentFilter
				);
			}
		}
	}

	/**
	 * Tears down what onStart set up. An expandable playlist is saved if the manager is idle, the
	 * cache sync is cancelled and the audio service unbound. The adapter's cache controller is
	 * detached before the cache save is requested and the cache service unbound. The four
	 * receivers are unregistered and the cached views and progress state are dropped.
	 */
	@Override 
	public void onStop() {
		super.onStop();

		// The save is skipped while the manager is saving or expanding, so the new request is not
		// made during one that is still running.
		if (playlistExpandable &&
				!Podcast_1580206523_220afed61e_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// cancel(true) makes the background loop stop at its next item; onPostExecute then skips
		// the adapter.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind the audio service
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		// The adapter loses the controller before the service reference is cleared below.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheController(null);
		}

		AudioCacheService.requestSave(
			this,
			audioCacheService
		);

		// Unbind the cache service
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			// The reference is cleared together with the flags, so code that still runs sees no
			// cache service instead of an unbound one.
			audioCacheService = null;
		}

		// Each receiver field is reset to null after unregistering, which is what lets onStart
		// register a fresh one next time.
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next start looks the views up again instead of keeping stale references.
		titleView = null;
		seekBar = null;

		// Progress is hidden on every stop, which also resets progressActive.
		hideProgress();
	}
}
