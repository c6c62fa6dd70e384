/*
 * Launches each podcast's list activity and checks its rows, drawer, menus, context menus,
 * rotation and preferences against the shared AudioService and AudioCacheService. Each run
 * receives the podcast key, the list and episode activity classes, and a drawer index. setUp waits
 * for three rows. awaitRows is used again after refresh, drawer navigation and recreation, so each
 * list is read only once it is fully bound. pick and offers build a row's context menu as a long
 * press would and match its items by the text of a string resource. Rows run newest first, so row
 * r holds episode 3 − r.
 */
package com.belbedex.ghassanalshorbaji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import podcasthost.PodcastHost;

/**
 * Each of the three podcast list screens, with the podcast host serving and ShadowMediaPlayer as
 * the decoder.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ListScreenTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> lists() {
		// The last value is a drawer position. The entry at position n is titled "Podcast n+1", so
		// 0 is "Podcast 1".
		return Arrays.asList(new Object[][] {
				{ "110085d19a", Podcast_1580206522_110085d19a.class, Podcast_1580206522_110085d19a_Episode.class, 1 },
				{ "d3b01fc1fc", Podcast_1580206522_d3b01fc1fc.class, Podcast_1580206522_d3b01fc1fc_Episode.class, 2 },
				{ "220afed61e", Podcast_1580206523_220afed61e.class, Podcast_1580206523_220afed61e_Episode.class, 0 },
		});
	}

	private final String podcast;
	private final Class<? extends AndromoActivity> listClass;
	private final Class<?> episodeClass;
	/** The podcast the drawer opens from this one. */
	private final int nextInDrawer;
	private PodcastHost podcastHost;
	private AppHost host;
	private AndromoActivity list;

	public ListScreenTest(String podcast, Class<? extends AndromoActivity> listClass, Class<?> episodeClass, int nextInDrawer) {
		this.podcast = podcast;
		this.listClass = listClass;
		this.episodeClass = episodeClass;
		this.nextInDrawer = nextInDrawer;
	}

	@Before
	public void setUp() throws Exception {
		podcastHost = PodcastHost.start();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		host = new AppHost(AudioCacheService.class, AudioService.class);
		list = host.launch(new Intent(host.app, listClass));
		awaitRows(list, 3);
	}

	@After
	public void tearDown() {
		host.close();
		podcastHost.stop();
	}

	private RecyclerView awaitRows(Activity activity, int count) {
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Both the adapter's count and the laid-out children must equal count, because rows are
		// read by child position.
		assertTrue(host.waitFor(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == count
				&& recycler.getChildCount() == count, 10000));
		return recycler;
	}

	private static String rowText(RecyclerView recycler, int row, int id) {
		return ((TextView) recycler.getChildAt(row).findViewById(id)).getText().toString();
	}

	/** Long-presses a row and picks the context menu item with this title. */
	private void pick(RecyclerView recycler, int row, int titleId) {
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		recycler.getChildAt(row).createContextMenu(menu);
		String title = list.getString(titleId);
		for (int i = 0; i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				list.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError(title + " is not offered");
	}

	/**
	 * Like pick, but only reports whether the title is offered, without selecting it.
	 */
	private boolean offers(RecyclerView recycler, int row, int titleId) {
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		recycler.getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (list.getString(titleId).contentEquals(menu.getItem(i).getTitle())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void theDrawerOpensAnotherPodcast() {
		DrawerLayout drawer = list.findViewById(R.id.drawer_layout);
		drawer.openDrawer(GravityCompat.START);
		ListView podcasts = list.findViewById(R.id.drawer_list);
		host.run();
		// Its own entry only closes the drawer.
		int own = Arrays.asList(list.getParentClassNamesArray()).indexOf(listClass.getName());
		podcasts.performItemClick(podcasts.getChildAt(own), own, own);
		host.run();
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
		// No activity was started, so only the list remains.
		assertEquals(1, host.activities.size());

		drawer.openDrawer(GravityCompat.START);
		host.run();
		String title = "Podcast " + (nextInDrawer + 1);
		assertEquals(title, ((TextView) podcasts.getChildAt(nextInDrawer)).getText().toString());
		podcasts.performItemClick(podcasts.getChildAt(nextInDrawer), nextInDrawer, nextInDrawer);
		host.run();
		// The second tracked activity is the one started from the drawer. Its own list also shows
		// Episode 3 first.
		AndromoActivity next = (AndromoActivity) host.activities.get(1).get();
		assertEquals(title, next.getSupportActionBar().getTitle());
		RecyclerView recycler = awaitRows(next, 3);
		assertEquals("Episode 3", rowText(recycler, 0, R.id.title_text));
	}

	@Test
	public void refreshShowsAChangedFeedAndKeepsThePlayingEpisode() {
		AudioService service = host.service(AudioService.class);
		// Streams row 1, Episode 2.
		pick(list.findViewById(R.id.recycler), 1, R.string.audio_context_menu_stream);
		assertTrue(host.waitFor(service::isPlaying, 5000));
		podcastHost.addEpisode(podcast, "Episode 4");
		assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
		// The added episode becomes row 0 and pushes Episode 2 down to row 2. The Playing status
		// must follow it there and leave row 1 empty.
		RecyclerView recycler = awaitRows(list, 4);
		assertEquals("Episode 4", rowText(recycler, 0, R.id.title_text));
		host.run();
		assertEquals("Episode 2", service.getCurrentItem().title);
		assertEquals("", rowText(recycler, 1, R.id.status_text));
		assertEquals("Playing", rowText(recycler, 2, R.id.status_text));
	}

	@Test
	public void aTapOpensTheEpisode() {
		RecyclerView recycler = list.findViewById(R.id.recycler);
		recycler.getChildAt(1).performClick();
		// peekNextStartedActivity returns the intent without running it. TRACK_INDEX matches the
		// tapped row, 1.
		Intent opened = shadowOf(host.app).peekNextStartedActivity();
		assertEquals(episodeClass.getName(), opened.getComponent().getClassName());
		assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void longPressPlayPauseAndStopDriveTheServiceAndTheRow() {
		RecyclerView recycler = list.findViewById(R.id.recycler);
		AudioService service = host.service(AudioService.class);
		pick(recycler, 1, R.string.audio_context_menu_stream);
		assertTrue(host.waitFor(service::isPlaying, 5000));
		assertEquals("Episode 2", service.getCurrentItem().title);
		// Running the host lets the state broadcast reach the row before its status is read.
		host.run();
		assertEquals("Playing", rowText(recycler, 1, R.id.status_text));

		pick(recycler, 1, R.string.audio_context_menu_pause);
		assertTrue(host.waitFor(service::isPaused, 5000));
		assertEquals("Paused", rowText(recycler, 1, R.id.status_text));

		pick(recycler, 1, R.string.audio_context_menu_stop);
		assertTrue(host.waitFor(service::isStopped, 5000));
		assertEquals("", rowText(recycler, 1, R.id.status_text));
		// Once stopped, no row offers pause.
		assertFalse(offers(recycler, 0, R.string.audio_context_menu_pause));
	}

	@Test
	public void longPressRewindCancelAndDeleteReachTheServiceAndTheCache() {
		RecyclerView recycler = list.findViewById(R.id.recycler);
		AudioService service = host.service(AudioService.class);
		AudioCacheService cache = host.service(AudioCacheService.class);
		pick(recycler, 0, R.string.audio_context_menu_stream);
		assertTrue(host.waitFor(service::isPlaying, 5000));
		service.seekTo(20000);
		host.run();
		pick(recycler, 0, R.string.audio_context_menu_rewind);
		host.run();
		// After a seek to 20000, rewind brings the position under 1000. Cache progress of 0 for
		// episode 3 shows that streaming stored nothing.
		assertTrue(String.valueOf(service.getPosition()), service.getPosition() < 1000);
		assertEquals(0, cache.getProgress(podcastHost.audioUrl(podcast, 3)));
		pick(recycler, 0, R.string.audio_context_menu_stop);

		// Downloads started elsewhere, as from an episode screen, show on the rows.
		String second = podcastHost.audioUrl(podcast, 2);
		podcastHost.setRate(4000);
		// The download is started on the cache directly, yet row 1 (episode 2) still shows it and
		// offers cancel.
		cache.download(second, false);
		assertTrue(host.waitFor(() -> "Downloading".equals(rowText(recycler, 1, R.id.status_text)), 5000));
		pick(recycler, 1, R.string.audio_context_menu_cancel_download);
		assertTrue(host.waitFor(() -> "Download cancelled".equals(rowText(recycler, 1, R.id.status_text)), 10000));

		String first = podcastHost.audioUrl(podcast, 1);
		podcastHost.setRate(0);
		cache.download(first, false);
		// Row 2 holds episode 1. Deleting it clears the cache entry, shows the toast and empties
		// the status.
		assertTrue(host.waitFor(() -> "Downloaded".equals(rowText(recycler, 2, R.id.status_text)), 5000));
		pick(recycler, 2, R.string.audio_context_menu_delete);
		assertTrue(host.waitFor(() -> !cache.isCached(first), 5000));
		assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
		assertEquals("", rowText(recycler, 2, R.id.status_text));
	}

	@Test
	public void theRepeatItemsSetTheRepeatMode() {
		assertTrue(shadowOf(list).clickMenuItem(R.id.repeat_mode_all));
		AudioService service = host.service(AudioService.class);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		// Each repeat item sets the mode on the service's playlist and stores its name under
		// REPEAT_MODE.
		assertEquals("ALL_TRACKS", host.app.getSharedPreferences("com.belbedex.ghassanalshorbaji.SoundBoardActivity", 0)
				.getString("REPEAT_MODE", null));
		assertTrue(shadowOf(list).clickMenuItem(R.id.repeat_mode_single));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		assertTrue(shadowOf(list).clickMenuItem(R.id.repeat_mode_off));
		assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);

		// The repeat indicator steps on from the mode in force.
		View indicator = new View(list);
		indicator.setId(R.id.indicator_repeat);
		for (Playlist.RepeatMode next : new Playlist.RepeatMode[] { Playlist.RepeatMode.ONE_TRACK,
				Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF }) {
			((View.OnClickListener) list).onClick(indicator);
			assertEquals(next, service.getPlaylist().repeatMode);
		}
	}

	@Test
	public void goToCurrentTrackOpensThePlayingEpisode() {
		Menu menu = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu();
		// The item is hidden while nothing is playing.
		assertFalse(menu.findItem(R.id.goto_current_track).isVisible());

		pick(list.findViewById(R.id.recycler), 2, R.string.audio_context_menu_stream);
		AudioService service = host.service(AudioService.class);
		assertTrue(host.waitFor(service::isPlaying, 5000));
		// The menu is prepared again when the screen comes back and binds the service anew.
		host.activities.get(0).pause().stop().restart().start().resume();
		host.run();
		assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		Intent opened = shadowOf(host.app).peekNextStartedActivity();
		assertEquals(episodeClass.getName(), opened.getComponent().getClassName());
		// The item opens the episode class at the playing row, 2.
		assertEquals(2, opened.getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void preferencesOpenAndTheirPlayModeIsReadBack() {
		// STREAM is the default before any preference is written.
		assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(list));
		shadowOf(list).clickMenuItem(R.id.preferences);
		host.run();
		// The preferences screen is the second tracked activity. Its fragment sits in
		// android.R.id.content.
		PodcastPreferences preferences = (PodcastPreferences) host.activities.get(1).get();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		ListPreference playMode = (ListPreference) fragment.findPreference("play_mode");
		assertEquals("Stream them", playMode.getSummary().toString());
		// Setting DOWNLOAD keeps the auto_download preference present, and getPlayMode reads
		// DOWNLOAD back.
		playMode.setValue("DOWNLOAD");
		assertNotNull(fragment.findPreference("auto_download"));
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(list));
	}

	@Test
	public void rotationKeepsTheListAndItsState() {
		pick(list.findViewById(R.id.recycler), 0, R.string.audio_context_menu_stream);
		AudioService service = host.service(AudioService.class);
		assertTrue(host.waitFor(service::isPlaying, 5000));
		host.activities.get(0).recreate();
		// After recreate, the controller holds the new instance, which must rebind and show row 0
		// as Episode 3, Playing, while the service keeps playing.
		Activity rotated = host.activities.get(0).get();
		RecyclerView recycler = awaitRows(rotated, 3);
		host.run();
		assertEquals("Episode 3", rowText(recycler, 0, R.id.title_text));
		assertEquals("Playing", rowText(recycler, 0, R.id.status_text));
		assertTrue(service.isPlaying());
	}
}
