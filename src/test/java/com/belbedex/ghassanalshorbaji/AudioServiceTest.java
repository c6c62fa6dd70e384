/*
 * Drives AudioService through start intents and direct calls, then checks the broadcasts it sends,
 * its getters, the shared Playlist and its foreground notification. setUp starts a PodcastHost and
 * makes every media source 3000 ms long. It builds an AppHost that runs the cache and audio
 * services and records five broadcast actions, then gives the service a three-item remote
 * playlist. The helpers build intents from the prefixes, take recorded broadcasts and move the
 * main looper's clock. Each host.await takes the next recorded broadcast of that action, so a test
 * must await, or discard, the earlier ones in the order the service sends them.
 */
package com.belbedex.ghassanalshorbaji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import podcasthost.PodcastHost;

/**
 * AudioService through its intents and binder, with ShadowMediaPlayer as the device's decoder:
 * every source lasts three seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * An intent or await only reaches the service when the prefix plus its suffix equals the name
	 * the service uses.
	 */
	private static final String ACTION = "com.belbedex.ghassanalshorbaji.audio.action.";
	private static final String BROADCAST = "com.belbedex.ghassanalshorbaji.broadcast.";
	private static final String EXTRA = "com.belbedex.ghassanalshorbaji.extra.";

	private PodcastHost podcastHost;
	private AppHost host;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() throws Exception {
		podcastHost = PodcastHost.start();
		// The 3000 ms duration is why the repeat test elapses 3100 ms: that runs just past a
		// track's end and fires its completion.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		host = new AppHost(AudioCacheService.class, AudioService.class);
		// Recording starts before anything plays, so no early broadcast is lost. Only these five
		// actions are kept; the cache test adds its own.
		host.record(BROADCAST + "STATE_CHANGED", BROADCAST + "POSITION_CHANGED", BROADCAST + "TRACK_CHANGED",
				BROADCAST + "ERROR", BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		service = host.service(AudioService.class);
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int n = 1; n <= 3; n++) {
			// Titles run "Episode 1" to "Episode 3", so index 1 is "Episode 2" in the assertions.
			items.add(new AudioItem("Episode " + n, null, podcastHost.audioUrl("110085d19a", n), AudioItem.Type.REMOTE));
		}
		// The first segment of the id matches the activity class that the notification's content
		// intent is expected to open.
		playlist = new Playlist("Podcast_1580206522_110085d19a/podcast_playlist_1", null, items);
		service.setPlaylist(playlist);
		// The Preparing broadcast echoes this value back as PLAYER_TYPE, which the first test
		// checks.
		service.playerType = 2;
		service.setActive(true);
		// Runs queued work so that each test starts from a settled, active service.
		host.run();
	}

	@After
	public void tearDown() {
		host.close();
		podcastHost.stop();
	}

	/**
	 * A seekTo of -1 leaves the position alone. In pauseStopAndSeek, play(0, 500) starts at 500,
	 * while a later play(0, -1) resumes at 1500.
	 */
	private void play(int index, int seekTo) {
		host.start(new Intent(ACTION + "PLAY", null, host.app, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "SEEK_TO", seekTo));
	}

	private void send(String action) {
		host.start(new Intent(ACTION + action, null, host.app, AudioService.class));
	}

	/**
	 * Only the STATE extra is returned; tests call this once without using the result to skip
	 * Preparing.
	 */
	private String awaitState() {
		return host.await(BROADCAST + "STATE_CHANGED").getStringExtra(EXTRA + "STATE");
	}

	/**
	 * Moving the looper clock runs posted callbacks that are due, such as position updates and
	 * track completions.
	 */
	private void elapse(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playBroadcastsPreparingPlayingAndPositions() {
		play(1, -1);
		// TRACK_CHANGED is sent before the Preparing and Playing state changes, so it is awaited
		// first.
		assertEquals(1, host.await(BROADCAST + "TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
		Intent preparing = host.await(BROADCAST + "STATE_CHANGED");
		assertEquals("Preparing", preparing.getStringExtra(EXTRA + "STATE"));
		assertEquals(2, preparing.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
		Intent playing = host.await(BROADCAST + "STATE_CHANGED");
		assertEquals("Playing", playing.getStringExtra(EXTRA + "STATE"));
		assertEquals(playlist.getItem(1).url, ((AudioItem) playing.getParcelableExtra(EXTRA + "CURRENT_ITEM")).url);
		assertTrue(service.isStreaming());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Episode 2", service.getNowPlayingText());

		// One second of playback yields a POSITION_CHANGED that carries 1000 and the playing URL.
		elapse(1000);
		Intent position = host.await(BROADCAST + "POSITION_CHANGED");
		assertEquals(playlist.getItem(1).url, position.getStringExtra(EXTRA + "FILE"));
		assertEquals(1000, position.getIntExtra(EXTRA + "SEEK_POSITION", 0));

		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Episode 2", notification.extras.getString(Notification.EXTRA_TITLE));
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.belbedex.ghassanalshorbaji.Podcast_1580206522_110085d19a", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pauseStopAndSeek() {
		play(0, 500);
		// Discards Preparing.
		awaitState();
		assertEquals("Playing", awaitState());
		assertEquals(500, service.getPosition());
		service.seekTo(1500);
		assertEquals(1500, host.await(BROADCAST + "POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0));

		send("PAUSE");
		assertEquals("Paused", awaitState());
		elapse(1000);
		// While paused, the position stays at 1500 even after 1000 ms pass.
		assertEquals(1500, service.getPosition());

		play(0, -1);
		assertEquals("Playing", awaitState());
		assertEquals(1500, service.getPosition());
		// Playing the same index again resumes the same track, so only the first play sent
		// TRACK_CHANGED.
		assertEquals(1, host.broadcasts.stream().filter(i -> i.getAction().endsWith("TRACK_CHANGED")).count());

		send("STOP");
		assertEquals("Stopped", awaitState());
		// Stop resets the position to -1 and the text to no_track, and leaves the foreground.
		assertEquals(-1, service.getPosition());
		assertEquals(host.app.getString(R.string.no_track), service.getNowPlayingText());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void nextAndPreviousMoveThroughTheList() {
		play(0, -1);
		host.await(BROADCAST + "TRACK_CHANGED");
		send("NEXT");
		assertEquals(1, host.await(BROADCAST + "TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
		send("PREVIOUS");
		assertEquals(0, host.await(BROADCAST + "TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		play(1, -1);
		host.await(BROADCAST + "TRACK_CHANGED");
		// Settles the start so that the clock run below reaches the completion of track 1, which
		// advances to index 2.
		host.run();
		elapse(3100);
		assertEquals(2, host.await(BROADCAST + "TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		host.run();
		elapse(3100);
		host.run();
		// With ONE_TRACK the index stays at 2 past the track's end, and playback continues.
		assertEquals(2, service.currentTrackIndex);
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		elapse(3100);
		// With ALL_TRACKS, the end of the last track wraps to index 0.
		assertEquals(0, host.await(BROADCAST + "TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		play(2, -1);
		host.await(BROADCAST + "TRACK_CHANGED");
		host.run();
		// Clearing here means only broadcasts after the last track's end are checked: with OFF the
		// service stops and sends no TRACK_CHANGED.
		host.broadcasts.clear();
		elapse(3100);
		host.run();
		assertTrue(service.isStopped());
		assertFalse(host.broadcasts.stream().anyMatch(i -> i.getAction().endsWith("TRACK_CHANGED")));
	}

	@Test
	public void aPlayForAListItLacksHasTheListsManagerLoadIt() throws Exception {
		new Playlist.PlaylistLoader(playlist).write(host.app, "saved.json");
		// The service has no playlist, so the PLAY intent must carry the playlist id and a
		// PendingIntent that has the manager load "saved.json".
		service.setPlaylist(null);
		android.app.PendingIntent load = android.app.PendingIntent.getService(host.app, RequestCodes.next(),
				Podcast_1580206522_110085d19a_PlaylistManager.createLoadIntent(host.app, "saved.json"), 0);
		host.start(new Intent(ACTION + "PLAY", null, host.app, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYER_TYPE", 2)
				.putExtra(EXTRA + "PLAYLIST_ID", playlist.id).putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", load));
		assertEquals(1, host.await(BROADCAST + "TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
		assertEquals(playlist.id, service.getPlaylist().id);
		assertEquals("Episode 2", service.getCurrentItem().title);
	}

	@Test
	public void aDownloadedEpisodePlaysFromItsCachedFile() {
		AudioCacheService cache = host.service(AudioCacheService.class);
		cache.selectCache("audio_cache.dat");
		host.record("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DOWNLOADED");
		cache.download(playlist.getItem(0).url, false);
		// Waiting for DOWNLOADED makes the file cached before the play, so the service plays it
		// locally instead of streaming.
		host.await("com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DOWNLOADED");
		play(0, -1);
		awaitState();
		assertEquals("Playing", awaitState());
		assertTrue(service.isPlayingLocalFile());
		assertFalse(service.isStreaming());
	}

	@Test
	public void aSourceThatCannotBePlayedGivesAnError() {
		// Setting a data source for item 2's URL now throws, which leads to an ERROR broadcast
		// naming the title, then Stopped, with no foreground notification.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(2).url), new IOException("no decoder"));
		play(2, -1);
		assertEquals("Unable to play Episode 3", host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals("Stopped", awaitState());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}
}
