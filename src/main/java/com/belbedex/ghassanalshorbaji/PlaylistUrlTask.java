/*
 * Runs in the background on one URL. When the URL's path ends in .pls or .m3u, the playlist text
 * is fetched and its first http or https URL is taken as the stream. Then /7.html on that stream's
 * host and port is fetched and handed to ListenerStats.parse. Any failure goes to fail with the
 * original URL and a message, and the task yields null.
 */
package com.belbedex.ghassanalshorbaji;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the listener stats of a live stream from its SHOUTcast server's /7.html page. A stream
 * given as a .pls or .m3u playlist is first resolved to its first stream URL.
 */
public class PlaylistUrlTask extends InfoTask<String, ListenerStats> {

	private static final Pattern STREAM_URL = Pattern.compile("https?://[^\\s\"<>]+");

	public PlaylistUrlTask(InfoListener listener) {
		super(listener);
	}

	@Override
	protected ListenerStats doInBackground(String... urls) {
		final String url = urls[0];
		try {
			String stream = url;
			// getPath drops any query and is lowercased, so /list.PLS?x=1 still counts as a
			// playlist.
			final String path = new URL(url).getPath().toLowerCase();
			if (path.endsWith(".pls") || path.endsWith(".m3u")) {
				final Matcher matcher = STREAM_URL.matcher(read(url));
				if (!matcher.find()) {
					fail(url, -3, url + " names no stream");
					return null;
				}
				stream = matcher.group();
			}
			final ListenerStats stats = ListenerStats.parse(read(new URL(new URL(stream), "/7.html").toString()));
			if (stats == null) {
				fail(url, -3, url + " has no listener stats");
			}
			return stats;
		} catch (IOException e) {
			fail(url, -1, url + ": " + e.getMessage());
			return null;
		}
	}

	private String read(String url) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// SHOUTcast servers give their stats page only to browsers.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try (InputStream in = connection.getInputStream()) {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			// Each chunk is read before the size is checked, so the text can reach just under
			// 65536 bytes plus one 4096-byte chunk; a cancel returns what was read so far.
			for (int n; (n = in.read(buffer)) > 0 && bytes.size() < 65536 && !isCancelled(); ) {
				bytes.write(buffer, 0, n);
			}
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			connection.disconnect();
		}
	}

	@Override
	protected void deliver(ListenerStats stats) {
		listener.onLoadInfo(stats);
	}
}
