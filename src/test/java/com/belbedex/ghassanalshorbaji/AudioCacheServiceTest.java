/*
 * Exercises AudioCacheService under AppHost against the local podcast host: a download with
 * progress and its notification, a cache hit, cancelling against a slow socket server, delete,
 * refusing an HTML answer, a download made before any cache is chosen, a failure after a cache
 * switch, and saving and reloading the index. setUp records every cache and downloader broadcast,
 * selects audio_cache.dat and consumes the ERROR its missing index produces, so each test sees
 * only the broadcasts it causes. Tests drive the service by start intents through host.start or by
 * calling its methods, and read outcomes with host.await.
 */
package com.belbedex.ghassanalshorbaji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import podcasthost.PodcastHost;

/**
 * The download cache through AudioCacheService's intents and binder, with the podcast host
 * serving.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Actions, broadcasts and extras are named by these prefixes plus a suffix, e.g. ACTION +
	 * "DOWNLOAD".
	 */
	private static final String ACTION = "com.belbedex.ghassanalshorbaji.AudioCache.action.";
	private static final String CACHE = "com.belbedex.ghassanalshorbaji.AudioCache.broadcast.";
	private static final String DOWNLOADER = "com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.";
	private static final String EXTRA = "com.belbedex.ghassanalshorbaji.extra.";

	private PodcastHost podcastHost;
	private AppHost host;
	private AudioCacheService cache;
	private String url;

	@Before
	public void setUp() throws Exception {
		podcastHost = PodcastHost.start();
		host = new AppHost(AudioCacheService.class);
		host.record(CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "DELETED", CACHE + "ERROR",
				CACHE + "SAVED", CACHE + "LOADED", DOWNLOADER + "PROGRESS", DOWNLOADER + "CANCELLED");
		cache = host.service(AudioCacheService.class);
		cache.selectCache("audio_cache.dat");
		// A first start has no index file yet.
		host.await(CACHE + "ERROR");
		// The URL each test downloads unless it builds its own.
		url = podcastHost.audioUrl("110085d19a", 2);
	}

	@After
	public void tearDown() {
		host.close();
		podcastHost.stop();
	}

	/**
	 * Starts a download by intent, as the app would, and waits for DOWNLOADED; gives the path the
	 * file was saved to.
	 */
	private String download() {
		host.start(new Intent(ACTION + "DOWNLOAD", null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", url));
		return host.await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
	}

	@Test
	public void aDownloadReportsProgressAndEndsWithTheFileOnDisk() {
		// The notification as it stands when each progress report arrives.
		List<Notification> shown = new ArrayList<Notification>();
		IntentFilter filter = new IntentFilter(DOWNLOADER + "PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// A separate receiver takes the notification at the moment each PROGRESS arrives, which
		// cannot be recovered later from the broadcast alone.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				shown.add(shadowOf((NotificationManager) cache.getSystemService(Context.NOTIFICATION_SERVICE))
						.getNotification(R.id.audio_download_notification));
			}
		}, filter);
		host.start(new Intent(ACTION + "DOWNLOAD", null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", url));
		Intent progress = host.await(DOWNLOADER + "PROGRESS");
		assertEquals(url, progress.getStringExtra(EXTRA + "FROM_URI"));
		// 16044 is the served file's length in bytes; the same number is the notification's
		// progress maximum and the saved file's length.
		assertEquals(16044L, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
		assertEquals("Downloading", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals(16044, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));

		String path = host.await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
		assertEquals(16044L, new File(path).length());
		assertEquals(path, cache.getPath(url));
		assertTrue(cache.isCached(url));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(url));
		// The service leaves the foreground once the download is done.
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aSecondRequestFindsItInTheCache() {
		String path = download();
		// The second request returns true and answers ALREADY_IN_CACHE instead of starting a new
		// download.
		assertTrue(cache.download(url, false));
		assertEquals(path, host.await(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		// No service start was queued by the cache hit.
		assertNull(shadowOf(host.app).getNextStartedService());
		assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(url));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		// Port 0 picks a free port; the socket listens on loopback only, with a backlog of 1.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// A slow server: a long file, a thousand bytes every 20 ms, until the client hangs up.
			Thread stalled = new Thread(() -> {
				try (Socket socket = server.accept()) {
					InputStream in = socket.getInputStream();
					// Reads the request byte by byte until a CR right after an LF, the start of
					// the blank line that ends the headers; the rest is left unread.
					for (int last = 0, c; (c = in.read()) >= 0 && !(last == '\n' && c == '\r'); last = c) {
					}
					OutputStream out = socket.getOutputStream();
					// Ten million bytes at 1000 bytes per 20 ms would take about 200 s, so the
					// download is still running when it is cancelled.
					out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: 10000000\r\n\r\n"
							.getBytes(StandardCharsets.US_ASCII));
					for (int i = 0; i < 10000; i++) {
						out.write(new byte[1000]);
						out.flush();
						Thread.sleep(20);
					}
				} catch (Exception ignored) {
				}
			});
			stalled.start();
			String stalledUrl = "http://localhost:" + server.getLocalPort() + "/long.wav";
			cache.download(stalledUrl, false);
			// The first PROGRESS shows the download is under way before cancel is called.
			host.await(DOWNLOADER + "PROGRESS");
			assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache.getStatus(stalledUrl));

			cache.cancelDownload(stalledUrl);
			assertEquals(stalledUrl, host.await(DOWNLOADER + "CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
			assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(stalledUrl));
			assertFalse(cache.isCached(stalledUrl));
			// No partial file is left at the cached path.
			assertFalse(new File(cache.getPath(stalledUrl)).exists());
			// The join is bounded, so a server thread that keeps running cannot hang the test; the
			// server socket closes when the block ends.
			stalled.join(5000);
		}
	}

	@Test
	public void deleteRemovesTheDownloadedFile() {
		String path = download();
		host.start(new Intent(ACTION + "DELETE", null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", url));
		assertEquals(path, host.await(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(url));
	}

	@Test
	public void anHtmlAnswerIsRefused() {
		String page = podcastHost.baseUrl() + "/index.html";
		assertTrue(cache.download(page, false));
		String message = host.await(CACHE + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
		// The error message carries the text/html content type that was refused.
		assertTrue(message, message.contains("text/html"));
		assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(page));
		assertFalse(cache.isCached(page));
		assertFalse(new File(cache.getPath(page)).exists());
	}

	@Test
	public void aDownloadMadeBeforeAnyCacheIsChosenIsKeptInTheFirstOne() {
		// Built outside AppHost, with no cache selected yet.
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.download(url, false);
		// waitFor keeps idling the main looper, so this instance's results are delivered too.
		assertTrue(host.waitFor(() -> fresh.isCached(url), 10000));
		// The download made before any cache was chosen stays cached in the first one selected.
		fresh.selectCache("first.dat");
		assertTrue(fresh.isCached(url));
		// Destroyed by hand, since host.close only knows the services it created.
		fresh.onDestroy();
	}

	@Test
	public void aDownloadThatFailsAfterACacheSwitchEndsTheForeground() {
		String missing = podcastHost.baseUrl() + "/missing.wav";
		assertTrue(cache.download(missing, false));
		// The cache is switched while the download is still pending.
		cache.selectCache("other.dat");
		// Once the download is no longer pending, its failure must have ended the foreground, even
		// though the cache changed in between.
		assertTrue(host.waitFor(() -> !cache.isPending(missing), 10000));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void theIndexOneInstanceSavedIsLoadedByANewOne() {
		String path = download();
		// A progress value set here must survive the save and reload.
		cache.setProgress(url, 1500);
		AudioCacheService.requestSave(host.app, cache);
		// A change made while the save runs is written by the next one.
		cache.setStatus(url, CacheItem.CacheStatus.READY);
		// The first save names the index file it wrote.
		assertEquals("audio_cache.dat", host.await(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
		AudioCacheService.requestSave(host.app, cache);
		// Each SAVED is awaited, so the index file is complete before the registry is cleared.
		host.await(CACHE + "SAVED");

		// Clears the static registry, so the new instance has to read the index from disk instead
		// of reusing the map in memory.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
		restarted.selectCache("audio_cache.dat");
		// Loading finishes before the checks read the map.
		host.await(CACHE + "LOADED");
		assertTrue(restarted.isCached(url));
		assertEquals(path, restarted.getPath(url));
		assertEquals(1500, restarted.getProgress(url));
	}
}
