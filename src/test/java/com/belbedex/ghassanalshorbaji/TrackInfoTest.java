/*
 * Runs the tasks that fetch listener stats and track tags, and the ringtone service, against the
 * local podcast host and a second plain HTTP server. Every listener callback appends its value to
 * results in arrival order, so a test waits with awaitResults and then asserts by index and casts.
 * The second server answers /live.pls with a playlist naming the podcast host's /stream, and any
 * other path with a plain HTML page, giving one playlist to follow and one page with no stats. The
 * ringtone tests record the service's broadcasts before starting it.
 */
package com.belbedex.ghassanalshorbaji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import podcasthost.PodcastHost;

/**
 * The track-info tasks and SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private PodcastHost podcastHost;
	private HttpServer otherServer;
	private AppHost host;
	/**
	 * Mixes types: ListenerStats, TrackInfo, error strings and Integer status codes, so each test
	 * casts by position.
	 */
	private final List<Object> results = new ArrayList<Object>();

	/** Keeps what a task reports. */
	private final InfoTask.InfoListener listener = new InfoTask.InfoListener() {
		@Override
		public void onLoadInfo(ListenerStats stats) {
			results.add(stats);
		}

		@Override
		public void onInfoLoaded(TrackInfo info) {
			results.add(info);
		}

		@Override
		public void onInfoError(String message) {
			results.add(message);
		}

		@Override
		public void onStatus(String url, int statusCode) {
			// Only the code is kept; the URL is dropped.
			results.add(statusCode);
		}
	};

	@Before
	public void setUp() throws Exception {
		podcastHost = PodcastHost.start();
		host = new AppHost();
		// A web server that is no SHOUTcast server, and has a playlist naming the podcast host's
		// stream.
		otherServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Bound to port 0, so the system picked a free port; tests read it back through
		// getAddress().getPort(). Every path answers 200.
		otherServer.createContext("/", exchange -> {
			String body = exchange.getRequestURI().getPath().equals("/live.pls")
					? "[playlist]\nFile1=" + podcastHost.baseUrl() + "/stream\nLength1=-1\n"
					: "<html><body><h1>Welcome</h1></body></html>";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// Sending the exact byte count as the length makes the body end when the stream
			// closes.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		otherServer.start();
	}

	@After
	public void tearDown() {
		host.close();
		podcastHost.stop();
		otherServer.stop(0);
	}

	private void awaitResults(int count) {
		// Waits up to 10000 ms for at least count entries; on failure the message shows what did
		// arrive.
		assertTrue(results.toString(), host.waitFor(() -> results.size() >= count, 10000));
	}

	@Test
	public void listenerStatsAreReadFromTheStreamsStatsPage() {
		// The host's stats line then reads 5,1,9,100,5,128 and the title: peak is listeners plus
		// 4, max 100, bitrate 128, which are the values asserted below.
		podcastHost.setStream("Morning talk, part 2", 5);
		new PlaylistUrlTask(listener).execute(podcastHost.baseUrl() + "/stream");
		awaitResults(1);
		ListenerStats stats = (ListenerStats) results.get(0);
		assertEquals(5, stats.currentListeners);
		assertEquals(1, stats.online);
		assertEquals(9, stats.peakListeners);
		assertEquals(100, stats.maxListeners);
		assertEquals(5, stats.uniqueListeners);
		assertEquals(128, stats.bitrate);
		assertEquals("Morning talk, part 2", stats.getStreamTitle());

		results.clear();
		// The playlist on the other server names the host's stream, so the task should reach the
		// same stats through it.
		new PlaylistUrlTask(listener).execute("http://localhost:" + otherServer.getAddress().getPort() + "/live.pls");
		awaitResults(1);
		assertEquals("Morning talk, part 2", ((ListenerStats) results.get(0)).getStreamTitle());
	}

	@Test
	public void aFailedLookupReportsItsCode() {
		String page = "http://localhost:" + otherServer.getAddress().getPort() + "/stream";
		// Whatever page the task reads from this server is the Welcome HTML, so it expects status
		// -3 and then a message containing "no listener stats".
		new PlaylistUrlTask(listener).execute(page);
		awaitResults(2);
		assertEquals(-3, results.get(0));
		assertTrue(((String) results.get(1)).contains("no listener stats"));

		results.clear();
		// With the host down the connection itself fails, so -1 comes first.
		podcastHost.stop();
		new PlaylistUrlTask(listener).execute(podcastHost.baseUrl() + "/stream");
		awaitResults(2);
		assertEquals(-1, results.get(0));
	}

	@Test
	public void tagsAreReadFromAnAssetAndFromAUrl() throws Exception {
		AssetFileDescriptor asset = host.app.getAssets().openFd("sounds/tone.wav");
		// Robolectric's metadata retriever returns only what was registered for an equal data
		// source, so this key of descriptor, offset and length must match how the task opens the
		// asset.
		DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ghassan Al Shorbaji");
		ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		new AssetInfoTask(listener).execute(asset);
		awaitResults(1);
		TrackInfo info = (TrackInfo) results.get(0);
		assertEquals("Ghassan Al Shorbaji", info.artist);
		assertEquals("Tones", info.album);
		assertEquals("2026", info.year);

		results.clear();
		String url = podcastHost.audioUrl("110085d19a", 1);
		// Only the album is registered for the URL with empty headers; the test expects an empty
		// string, not null, for the artist.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, Collections.emptyMap()),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Podcast 1");
		new RemoteInfoTask(listener).execute(url);
		awaitResults(1);
		info = (TrackInfo) results.get(0);
		assertEquals("Podcast 1", info.album);
		assertEquals("", info.artist);
	}

	/**
	 * Builds a service intent for an ASSET item named by its file in the sounds folder, set as the
	 * alarm sound.
	 */
	private Intent setRingtone(String asset) {
		AudioItem item = new AudioItem("Tone", null, asset, AudioItem.Type.ASSET);
		return new Intent(host.app, SetRingtoneService.class)
				.putExtra("com.belbedex.ghassanalshorbaji.SetRingtoneService.AUDIO_ITEM", item)
				.putExtra("com.belbedex.ghassanalshorbaji.SetRingtoneService.AUDIO_FOLDER", "sounds")
				.putExtra("com.belbedex.ghassanalshorbaji.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
	}

	@Test
	public void aRingtoneIsSetFromAnAsset() {
		host.record("com.belbedex.ghassanalshorbaji.SetRingtoneService.RINGTONE_SET");
		ShadowContentResolver resolver = shadowOf(host.app.getContentResolver());
		// The first row a content resolver inserts gets id 1.
		Uri stored = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
		// The resolver copies whatever the service writes to that row into this buffer, so its
		// size can be checked.
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		resolver.registerOutputStream(stored, copy);

		host.start(setRingtone("tone.wav"));
		Intent set = host.await("com.belbedex.ghassanalshorbaji.SetRingtoneService.RINGTONE_SET");
		assertEquals(stored.toString(), set.getStringExtra("com.belbedex.ghassanalshorbaji.SetRingtoneService.RINGTONE_URI"));
		assertEquals(8044, copy.size());
		// The service's first insert must put the file under Alarms/, keep the asset's name and
		// mark it as an alarm.
		ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
		assertEquals("Alarms/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertEquals("tone.wav", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		// The default alarm must now point at the inserted row.
		assertEquals(stored, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void aMissingAssetIsAnError() {
		host.record("com.belbedex.ghassanalshorbaji.SetRingtoneService.ERROR");
		// No asset of that name exists, so the test expects the ERROR broadcast and no alarm set.
		host.start(setRingtone("missing.wav"));
		String message = host.await("com.belbedex.ghassanalshorbaji.SetRingtoneService.ERROR")
				.getStringExtra("com.belbedex.ghassanalshorbaji.extra.ERROR_MESSAGE");
		assertTrue(message, message.startsWith("Unable to set the sound"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}
}
