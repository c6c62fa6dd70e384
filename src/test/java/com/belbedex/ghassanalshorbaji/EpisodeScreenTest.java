/*
 * Opens each podcast's list activity in an AppHost and waits for its three rows. A tapped row then
 * opens the episode screen, whose text and controls are checked along with how they drive the
 * shared AudioService and AudioCacheService. The runner makes one instance per row of episodes(),
 * passing the podcast key that PodcastHost URLs use and the list activity class. Every media
 * source lasts 60000 ms. Helpers read views, move the main looper and then drain the host, pick
 * context menu items from the play button, and switch the default preferences to download mode.
 */
package com.belbedex.ghassanalshorbaji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import podcasthost.PodcastHost;

/**
 * Each of the three episode screens, opened from its list as the app opens it, with the podcast
 * host serving and ShadowMediaPlayer as the decoder: every episode plays for a minute.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodeScreenTest {

	/**
	 * The name "{0}" labels each run with its podcast key.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> episodes() {
		return Arrays.asList(new Object[][] {
				{ "110085d19a", Podcast_1580206522_110085d19a.class },
				{ "d3b01fc1fc", Podcast_1580206522_d3b01fc1fc.class },
				{ "220afed61e", Podcast_1580206523_220afed61e.class },
		});
	}

	private final String podcast;
	private final Class<? extends Activity> listClass;
	private PodcastHost podcastHost;
	private AppHost host;
	private Activity list;
	private AudioService service;

	public EpisodeScreenTest(String podcast, Class<? extends Activity> listClass) {
		this.podcast = podcast;
		this.listClass = listClass;
	}

	@Before
	public void setUp() throws Exception {
		podcastHost = PodcastHost.start();
		// A 60000 ms duration gives the seek bar a max of 60000, and a seek to 30000 stays inside
		// the track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		host = new AppHost(AudioCacheService.class, AudioService.class);
		service = host.service(AudioService.class);
		list = host.launch(new Intent(host.app, listClass));
		RecyclerView recycler = list.findViewById(R.id.recycler);
		// The list loads over the network, so setup fails if three rows are not laid out within
		// 10000 ms.
		assertTrue(host.waitFor(() -> recycler.getChildCount() == 3, 10000));
	}

	@After
	public void tearDown() {
		host.close();
		podcastHost.stop();
	}

	/** Taps a row of the list; the app opens the episode screen. */
	private Activity open(int row) {
		RecyclerView recycler = list.findViewById(R.id.recycler);
		recycler.getChildAt(row).performClick();
		host.run();
		// The newest entry in host.activities is the activity the tap started. The suffix check
		// fails if the tap left the list on top.
		Activity episode = host.activities.get(host.activities.size() - 1).get();
		assertTrue(episode.getClass().getSimpleName().endsWith("_Episode"));
		return episode;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void elapse(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		// Draining the host after the clock moves lets broadcasts from the elapsed callbacks
		// update the screen before assertions.
		host.run();
	}

	/** Long-presses the play button and picks the context menu item with this title. */
	private void pick(Activity episode, int titleId) {
		// Fills a menu the way a long press would, matches the title text, and selects that item
		// through the activity. It throws if no item has that title.
		ContextMenuBuilder menu = new ContextMenuBuilder(episode);
		episode.findViewById(R.id.play).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (episode.getString(titleId).contentEquals(menu.getItem(i).getTitle())) {
				episode.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError(episode.getString(titleId) + " is not offered");
	}

	private void downloadMode() {
		// commit writes at once, so the next click already reads DOWNLOAD.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("play_mode", "DOWNLOAD").commit();
	}

	@Test
	public void theEpisodeIsShown() {
		Activity episode = open(1);
		assertEquals("Episode 2", text(episode, R.id.title_text));
		// Row 1 is the second of three items, shown as "2 of 3". Rows run newest first, so row 0
		// is Episode 3.
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertFalse(text(episode, R.id.date_text).isEmpty());
		assertEquals("Episode 2 of podcast " + podcast, text(episode, R.id.description_text));
		// Before anything plays, the total reads 0:02 rather than the decoder's one minute.
		assertEquals("0:02", text(episode, R.id.time_total));
		assertTrue(shown(episode, R.id.play));
		assertFalse(shown(episode, R.id.pause));
	}

	@Test
	public void anotherListsTrackChangeLeavesTheEpisodeShown() {
		Activity episode = open(1);
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int n = 1; n <= 3; n++) {
			items.add(new AudioItem("Other " + n, null, podcastHost.audioUrl(podcast, n), AudioItem.Type.REMOTE));
		}
		// A different playlist replaces the service's own and plays its index 2. The open screen
		// must keep showing its own episode rather than follow the service.
		service.setPlaylist(new Playlist("other", null, items));
		host.start(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
				.putExtra("com.belbedex.ghassanalshorbaji.extra.TRACK_INDEX", 2));
		host.run();
		assertEquals("Other 3", service.getCurrentItem().title);
		assertEquals("Episode 2", text(episode, R.id.title_text));
	}

	@Test
	public void playAndPauseDriveTheServiceAndTheControlsFollowIt() {
		Activity episode = open(0);
		episode.findViewById(R.id.play).performClick();
		assertTrue(host.waitFor(service::isPlaying, 5000));
		assertEquals("Episode 3", service.getCurrentItem().title);
		assertTrue(shown(episode, R.id.pause));
		assertFalse(shown(episode, R.id.play));

		elapse(2000);
		SeekBar seekBar = episode.findViewById(R.id.seekbar);
		assertEquals(60000, seekBar.getMax());
		// After 2000 ms of looper time, progress must fall in [2000, 3000) and the current time
		// must read 0:02.
		assertTrue(String.valueOf(seekBar.getProgress()), seekBar.getProgress() >= 2000 && seekBar.getProgress() < 3000);
		assertEquals("0:02", text(episode, R.id.time_current));

		seekBar.setProgress(30000);
		// setProgress alone does not report a user change, so the listener is called with fromUser
		// true, as a drag would call it. After 1000 ms more, the position is 31000 to 31999.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		elapse(1000);
		assertTrue(String.valueOf(service.getPosition()), service.getPosition() >= 31000 && service.getPosition() < 32000);

		episode.findViewById(R.id.pause).performClick();
		assertTrue(host.waitFor(service::isPaused, 5000));
		assertTrue(shown(episode, R.id.play));
		assertFalse(shown(episode, R.id.pause));
	}

	@Test
	public void inDownloadModePlayDownloadsTheEpisodeThenPlaysTheCachedFile() {
		downloadMode();
		// With this rate set, the download lasts long enough to send progress reports before it
		// completes.
		podcastHost.setRate(8000);
		Activity episode = open(2);
		// The screen as each progress report reaches it.
		List<String> reports = new ArrayList<String>();
		IntentFilter filter = new IntentFilter("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.PROGRESS");
		// A filter matches only if it lists every category the intent has, so the default category
		// is added for progress intents that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes a snapshot of status text, bar visibility, bar progress and whether a download
		// notification is posted, as each progress report arrives.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ProgressBar bar = episode.findViewById(R.id.download_progress);
				reports.add(text(episode, R.id.status_text) + " | " + shown(episode, R.id.download_progress) + " "
						+ bar.getProgress() + "/" + bar.getMax() + " | " + (shadowOf((NotificationManager) host.service(
						AudioCacheService.class).getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification) != null));
			}
		}, filter);

		episode.findViewById(R.id.play).performClick();
		AudioCacheService cache = host.service(AudioCacheService.class);
		String url = podcastHost.audioUrl(podcast, 1);
		assertTrue(host.waitFor(() -> cache.isCached(url), 10000));
		// The first report must show the first kB of about 8 kB, a visible bar at 1 of 7, and the
		// notification.
		assertTrue(reports.toString(), reports.get(0).matches("Downloading 1\\.\\d+ kB of 8\\.\\d+ kB \\| true 1/7 \\| true"));
		// In download mode the first click only downloads. The host.run that follows delivers the
		// last broadcast, so the status reads Downloaded.
		assertFalse(service.isPlaying());
		host.run();
		assertEquals("Downloaded", text(episode, R.id.status_text));
		assertFalse(shown(episode, R.id.download_progress));

		// A second click plays the cached file.
		episode.findViewById(R.id.play).performClick();
		assertTrue(host.waitFor(service::isPlaying, 5000));
		assertTrue(service.isPlayingLocalFile());
	}

	@Test
	public void cancelAndDeleteFromTheContextMenu() {
		downloadMode();
		podcastHost.setRate(4000);
		Activity episode = open(0);
		AudioCacheService cache = host.service(AudioCacheService.class);
		// Row 0 is episode 3 of the feed.
		String url = podcastHost.audioUrl(podcast, 3);
		episode.findViewById(R.id.play).performClick();
		assertTrue(host.waitFor(() -> cache.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING, 5000));
		pick(episode, R.string.audio_context_menu_cancel_download);
		// Cancelling from the menu moves the status to CANCELLED and leaves nothing cached.
		assertTrue(host.waitFor(() -> cache.getStatus(url) == CacheItem.CacheStatus.CANCELLED, 10000));
		assertFalse(cache.isCached(url));
		assertEquals("Download cancelled", text(episode, R.id.status_text));

		// The rate is reset to 0 before the second download, which must then complete within the
		// 10000 ms wait.
		podcastHost.setRate(0);
		episode.findViewById(R.id.play).performClick();
		assertTrue(host.waitFor(() -> cache.isCached(url), 10000));
		File file = new File(cache.getPath(url));
		assertTrue(file.exists());
		// Delete removes the cached file, shows the toast and resets the status.
		pick(episode, R.string.audio_context_menu_delete);
		assertTrue(host.waitFor(() -> "Download deleted".equals(text(episode, R.id.status_text)), 5000));
		assertFalse(file.exists());
		assertEquals(episode.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
		assertFalse(cache.isCached(url));
	}

	@Test
	public void goToCurrentTrackShowsThePlayingEpisode() {
		Activity episode = open(0);
		episode.findViewById(R.id.play).performClick();
		assertTrue(host.waitFor(service::isPlaying, 5000));
		// Finishing the first screen and opening row 2 shows Episode 1. The menu item then
		// switches that screen to Episode 3, the one still playing, with pause shown.
		episode.finish();
		host.run();
		Activity other = open(2);
		assertEquals("Episode 1", text(other, R.id.title_text));
		assertTrue(other.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
		host.run();
		assertEquals("Episode 3", text(other, R.id.title_text));
		assertTrue(shown(other, R.id.pause));
	}

	@Test
	public void upReturnsToTheList() {
		AndromoActivity episode = (AndromoActivity) open(1);
		assertNotNull(episode.getSupportActionBar());
		assertTrue(episode.isParentReachable());
		// The home item finishes the episode screen and leaves the list open beneath it.
		assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(episode.isFinishing());
		assertFalse(list.isFinishing());
	}
}
