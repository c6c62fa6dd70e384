/*
 * A local HTTP server builds each podcast's RSS feed and WAV audio from a list of episode titles,
 * three per podcast at first. handle routes by path to a feed, an episode whose number is at most
 * the title count, an HTML page, a comma-separated stats page, or a 404, and closes every exchange
 * in finally. Feeds list episodes newest first, and audio goes out in 1024-byte chunks, paced when
 * setRate is above zero.
 */
package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the podcasts' host, which can't be reached from here: a small HTTP server on
 * localhost that serves the three podcasts' RSS 2.0 feeds and their episodes' audio, built from
 * its own episode lists. The app's track arrays name its feeds at http://localhost:8642/; the
 * system property podcast.host.port moves it. Started by the tests and the start command; no part
 * of the app.
 *
 * Paths: /feeds/ID.xml (a feed), /audio/ID/N.wav (an episode), /index.html (a web page, not
 * audio), /7.html (the stats page of the SHOUTcast server of its one live stream, /stream).
 */
public final class PodcastHost {

	public static final int DEFAULT_PORT = 8642;

	/** The three podcasts, by the id their screens use. */
	public static final String[] PODCASTS = { "110085d19a", "d3b01fc1fc", "220afed61e" };

	private static final long DAY = 24L * 60 * 60 * 1000;

	private final Map<String, List<String>> episodes = new LinkedHashMap<String, List<String>>();
	private final HttpServer server;
	private volatile int bytesPerSecond;
	private volatile String nowPlaying = "Morning talk";
	private volatile int listeners = 3;

	public PodcastHost(int port) throws IOException {
		for (String podcast : PODCASTS) {
			List<String> titles = new ArrayList<String>();
			for (int n = 1; n <= 3; n++) {
				titles.add("Episode " + n);
			}
			episodes.put(podcast, titles);
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
	}

	public static int port() {
		return Integer.getInteger("podcast.host.port", DEFAULT_PORT);
	}

	public static PodcastHost start() throws IOException {
		PodcastHost host = new PodcastHost(port());
		host.server.start();
		return host;
	}

	public void stop() {
		server.stop(0);
	}

	public String baseUrl() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	/** Publishes one more episode, which the podcast's feed lists first from now on. */
	public synchronized void addEpisode(String podcast, String title) {
		episodes.get(podcast).add(title);
	}

	public synchronized List<String> episodeTitles(String podcast) {
		return new ArrayList<String>(episodes.get(podcast));
	}

	/** The URL of an episode's audio, n counting from 1 in publication order. */
	public String audioUrl(String podcast, int n) {
		return baseUrl() + "/audio/" + podcast + "/" + n + ".wav";
	}

	/** Sends audio at this many bytes a second, as a slow network would; 0 for no limit. */
	public void setRate(int bytesPerSecond) {
		this.bytesPerSecond = bytesPerSecond;
	}

	public void setStream(String title, int listenerCount) {
		nowPlaying = title;
		listeners = listenerCount;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String[] parts = path.split("/");
		try {
			if (parts.length == 3 && "feeds".equals(parts[1]) && parts[2].endsWith(".xml")
					&& episodes.containsKey(parts[2].replace(".xml", ""))) {
				send(exchange, 200, "application/rss+xml; charset=utf-8", feed(parts[2].replace(".xml", "")));
			} else if (parts.length == 4 && "audio".equals(parts[1]) && episodes.containsKey(parts[2])
					&& parts[3].matches("\\d+\\.wav")
					&& Integer.parseInt(parts[3].replace(".wav", "")) <= episodeTitles(parts[2]).size()) {
				sendAudio(exchange, tone(Integer.parseInt(parts[3].replace(".wav", ""))));
			} else if ("/index.html".equals(path)) {
				send(exchange, 200, "text/html; charset=utf-8",
						"<html><body><h1>Podcasts</h1></body></html>".getBytes(StandardCharsets.UTF_8));
			} else if ("/7.html".equals(path)) {
				// CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
				String stats = listeners + ",1," + (listeners + 4) + ",100," + listeners + ",128," + nowPlaying;
				send(exchange, 200, "text/html", ("<html><body>" + stats + "</body></html>").getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void sendAudio(HttpExchange exchange, byte[] audio) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		exchange.sendResponseHeaders(200, audio.length);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int sent = 0; sent < audio.length; sent += 1024) {
				out.write(audio, sent, Math.min(1024, audio.length - sent));
				out.flush();
				if (bytesPerSecond > 0) {
					Thread.sleep(1000L * 1024 / bytesPerSecond);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private synchronized byte[] feed(String podcast) {
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
		List<String> titles = episodes.get(podcast);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>\n")
				.append("<title>Podcast ").append(podcast).append("</title>\n")
				.append("<link>").append(baseUrl()).append("/index.html</link>\n")
				.append("<description>Episodes of podcast ").append(podcast).append("</description>\n");
		// Newest first, as feeds list them; episode n was published n days after 1 December 2026.
		for (int n = titles.size(); n >= 1; n--) {
			xml.append("<item><title>").append(escape(titles.get(n - 1))).append("</title>")
					.append("<description>").append(escape(titles.get(n - 1) + " of podcast " + podcast)).append("</description>")
					.append("<pubDate>").append(rfc822.format(new Date(1796083200000L + n * DAY))).append("</pubDate>")
					.append("<itunes:author>Ghassan Al Shorbaji</itunes:author>")
					.append("<itunes:duration>0:0").append(n).append("</itunes:duration>")
					.append("<enclosure url=\"").append(audioUrl(podcast, n)).append("\" length=\"")
					.append(tone(n).length).append("\" type=\"audio/wav\"/>")
					.append("</item>\n");
		}
		return xml.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** An n-second 440 Hz tone: 8 kHz, 8-bit mono PCM in a WAV file. */
	static byte[] tone(int seconds) {
		int samples = 8000 * seconds;
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		wav.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		writeInt(wav, 36 + samples);
		wav.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		writeInt(wav, 16);
		writeShort(wav, 1);
		writeShort(wav, 1);
		writeInt(wav, 8000);
		writeInt(wav, 8000);
		writeShort(wav, 1);
		writeShort(wav, 8);
		wav.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		writeInt(wav, samples);
		for (int i = 0; i < samples; i++) {
			wav.write(128 + (int) (100 * Math.sin(2 * Math.PI * 440 * i / 8000)));
		}
		return wav.toByteArray();
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		writeShort(out, value & 0xffff);
		writeShort(out, value >>> 16);
	}

	private static void writeShort(ByteArrayOutputStream out, int value) {
		out.write(value & 0xff);
		out.write((value >>> 8) & 0xff);
	}

	/** Serves until stopped: java podcasthost.PodcastHost */
	public static void main(String[] args) throws IOException {
		PodcastHost host = start();
		System.out.println("Podcast host at " + host.baseUrl());
	}
}
