/*
 * Each of four playlist managers is driven through its intents against the local podcast host, and
 * the tests check its broadcasts, its status and the playlist it holds. MANAGERS ties each manager
 * class to its intent prefix, its podcast id and its static accessors, so every test loops over
 * the same four cases. setUp starts the host and records every manager's broadcasts on AppHost;
 * each test then starts an intent and awaits one of those broadcasts. expand and load build the
 * intents, and expandAndSave leaves a saved JSON file that the load tests read back.
 */
package com.belbedex.ghassanalshorbaji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import podcasthost.PodcastHost;

/**
 * The four playlist managers, each driven through its intents with the podcast host serving.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

	private static final String EXTRA = "com.belbedex.ghassanalshorbaji.PlaylistManager.extra.";

	/**
	 * Holds what a test needs to drive one manager: the class the intents target, the prefix of
	 * its actions and broadcasts built from its name, the podcast id used for array and file
	 * names, and its static setter, getter and status reader.
	 */
	private static final class Manager {
		final Class<?> type;
		final String prefix;
		final String podcast;
		final Consumer<Playlist> set;
		final Supplier<Playlist> get;
		final Function<ContextWrapper, PlaylistStatus> status;

		Manager(Class<?> type, String name, String podcast, Consumer<Playlist> set, Supplier<Playlist> get,
				Function<ContextWrapper, PlaylistStatus> status) {
			this.type = type;
			this.prefix = "com.belbedex.ghassanalshorbaji." + name + ".PlaylistManager.";
			this.podcast = podcast;
			this.set = set;
			this.get = get;
			this.status = status;
		}

		/**
		 * Builds the name prefix of the podcast's track arrays, for example
		 * "Podcast_1580206522_110085d19a_track_"; only id 220afed61e uses the 1580206523 group.
		 */
		String arrays() {
			return "Podcast_" + (podcast.equals("220afed61e") ? "1580206523_" : "1580206522_") + podcast + "_track_";
		}
	}

	/**
	 * The last entry reuses podcast 110085d19a but goes through the shared-playlist accessors, so
	 * it reads the same feed and saves to the same file name as the first.
	 */
	private static final Manager[] MANAGERS = {
			new Manager(Podcast_1580206522_110085d19a_PlaylistManager.class, "Podcast_1580206522_110085d19a", "110085d19a",
					Podcast_1580206522_110085d19a_PlaylistManager::setCurrentPlaylist,
					Podcast_1580206522_110085d19a_PlaylistManager::getCurrentPlaylist,
					Podcast_1580206522_110085d19a_PlaylistManager::readStatus),
			new Manager(Podcast_1580206522_d3b01fc1fc_PlaylistManager.class, "Podcast_1580206522_d3b01fc1fc", "d3b01fc1fc",
					Podcast_1580206522_d3b01fc1fc_PlaylistManager::setCurrentPlaylist,
					Podcast_1580206522_d3b01fc1fc_PlaylistManager::getCurrentPlaylist,
					Podcast_1580206522_d3b01fc1fc_PlaylistManager::readStatus),
			new Manager(Podcast_1580206523_220afed61e_PlaylistManager.class, "Podcast_1580206523_220afed61e", "220afed61e",
					Podcast_1580206523_220afed61e_PlaylistManager::setCurrentPlaylist,
					Podcast_1580206523_220afed61e_PlaylistManager::getCurrentPlaylist,
					Podcast_1580206523_220afed61e_PlaylistManager::readStatus),
			new Manager(Audioplayer_1580404089_77e67b773e_PlaylistManager.class, "Audioplayer_1580404089_77e67b773e", "110085d19a",
					Audioplayer_1580404089_77e67b773e_PlaylistManager::setSharedPlaylist,
					Audioplayer_1580404089_77e67b773e_PlaylistManager::getSharedPlaylist,
					Audioplayer_1580404089_77e67b773e_PlaylistManager::readStatus),
	};

	private PodcastHost podcastHost;
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		podcastHost = PodcastHost.start();
		host = new AppHost();
		// All five broadcast actions of every manager are recorded up front, so any test can await
		// any of them.
		for (Manager manager : MANAGERS) {
			host.record(manager.prefix + "broadcast.PLAYLIST_LOADED", manager.prefix + "broadcast.PLAYLIST_NOT_LOADED",
					manager.prefix + "broadcast.PLAYLIST_EXPANDED", manager.prefix + "broadcast.PLAYLIST_SAVED",
					manager.prefix + "broadcast.ERROR");
		}
	}

	@After
	public void tearDown() {
		host.close();
		podcastHost.stop();
	}

	/**
	 * Puts an empty playlist with the podcast's id into the manager, then builds an EXPAND intent
	 * carrying the ids of the four track arrays, the file to save to and SAVE_AFTER_EXPANDING, so
	 * success brings both EXPANDED and SAVED.
	 */
	private Intent expand(Manager manager) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
		// For example "Podcast_110085d19a/podcast_playlist".
		builder.id = "Podcast_" + manager.podcast + "/podcast_playlist";
		manager.set.accept(builder.build());
		Intent intent = new Intent(manager.prefix + "action.EXPAND", null, host.app, manager.type);
		String[] arrays = { "files", "titles", "descriptions", "types" };
		String[] extras = { "FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID" };
		// Pairs arrays[i] with extras[i]; getIdentifier gives 0 when no array of that name exists.
		for (int i = 0; i < 4; i++) {
			intent.putExtra(EXTRA + extras[i],
					host.app.getResources().getIdentifier(manager.arrays() + arrays[i], "array", host.app.getPackageName()));
		}
		intent.putExtra(EXTRA + "FILENAME", manager.podcast + "_playlist.json");
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	/**
	 * The max age is in milliseconds: the tests pass one day, 86400000, for a fresh load and 10
	 * for a stale one.
	 */
	private Intent load(Manager manager, String filename, long maxAge) {
		Intent intent = new Intent(manager.prefix + "action.LOAD", null, host.app, manager.type);
		intent.putExtra(EXTRA + "FILENAME", filename);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	/**
	 * Both broadcasts must arrive before the playlist is checked or the saved file is loaded.
	 */
	private void expandAndSave(Manager manager) {
		host.start(expand(manager));
		host.await(manager.prefix + "broadcast.PLAYLIST_EXPANDED");
		host.await(manager.prefix + "broadcast.PLAYLIST_SAVED");
	}

	@Test
	public void expandReadsTheFeedAndSavesIt() {
		// The host's feed lists three episodes newest first, so item 0 is episode 3, whose
		// duration "0:03" gives 3 seconds.
		for (Manager manager : MANAGERS) {
			expandAndSave(manager);
			Playlist playlist = manager.get.get();
			assertEquals(3, playlist.size());
			AudioItem newest = playlist.getItem(0);
			assertEquals("Episode 3", newest.title);
			assertEquals(podcastHost.audioUrl(manager.podcast, 3), newest.url);
			assertEquals(3, newest.duration);
			assertEquals("Ghassan Al Shorbaji", newest.artist);
			assertTrue(newest.date.startsWith("Fri, 04 Dec 2026"));
			assertEquals(PlaylistStatus.SAVED, manager.status.apply(host.app));
			assertTrue(host.app.getFileStreamPath(manager.podcast + "_playlist.json").exists());
		}
	}

	@Test
	public void loadReadsTheSavedListBackFresh() {
		for (Manager manager : MANAGERS) {
			expandAndSave(manager);
			// Clearing the playlist in memory proves that what follows came from the saved file.
			manager.set.accept(null);
			host.start(load(manager, manager.podcast + "_playlist.json", 86400000L));
			assertEquals(manager.podcast + "_playlist.json",
					host.await(manager.prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
			assertEquals(PlaylistStatus.FRESH, manager.status.apply(host.app));
			Playlist playlist = manager.get.get();
			assertEquals(3, playlist.size());
			// Item 2 is the oldest, episode 1; its description is the feed's "<title> of podcast
			// <id>".
			assertEquals(podcastHost.audioUrl(manager.podcast, 1), playlist.getItem(2).url);
			assertEquals("Episode 1 of podcast " + manager.podcast, playlist.getItem(2).description);
		}
	}

	@Test
	public void anOldFileIsStale() throws Exception {
		for (Manager manager : MANAGERS) {
			expandAndSave(manager);
			// Sleeping 20 ms makes the just-saved file older than the 10 ms max age.
			Thread.sleep(20);
			host.start(load(manager, manager.podcast + "_playlist.json", 10L));
			assertEquals("STALE", host.await(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void noFileIsNotFound() {
		for (Manager manager : MANAGERS) {
			// Nothing was expanded in this test, so no file by that name exists.
			host.start(load(manager, "missing.json", 86400000L));
			assertEquals("NOT_FOUND", host.await(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void cancelStopsTheExpansion() {
		for (Manager manager : MANAGERS) {
			// The cancel goes first, so the test expects it to stop an expansion that starts after
			// it.
			host.start(new Intent(manager.prefix + "action.CANCEL", null, host.app, manager.type));
			host.start(expand(manager));
			assertEquals("CANCELLED_EXPANDING", host.await(manager.prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void anUnreadableFeedEndsInAnExpansionError() {
		// With the host stopped before any expansion, no feed can be read.
		podcastHost.stop();
		for (Manager manager : MANAGERS) {
			host.start(expand(manager));
			assertEquals("ERROR_EXPANDING", host.await(manager.prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		}
	}
}
