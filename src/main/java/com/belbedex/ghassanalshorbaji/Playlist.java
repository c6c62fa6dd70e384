/*
 * Holds an ordered track list with a volatile current index, playback settings and descriptive
 * metadata. next() and previous() move that index according to play order and repeat mode, and the
 * index accessors map out-of-range values to null. Three nested helpers produce lists:
 * PlaylistBuilder reads resource arrays, PlaylistExpander also reads RSS feeds on a worker thread,
 * and PlaylistLoader saves and restores a list as JSON in private app files. The constructor keeps
 * the item list it is given, and both builders hand it a fresh copy.
 */
package com.belbedex.ghassanalshorbaji;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, shared by a list screen, its episode screen,
 * its playlist manager and AudioService.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlayOrder { SEQUENTIAL, SHUFFLE }

	/** How the list's entries are expanded; the podcasts expand theirs on request. */
	public enum ExpandMode { MANUAL }

	/** Who moves to the next track: the user, or the player at the end of a track. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/**
	 * Created lazily by ensureLoaded() and shared by the SHUFFLE order of every playlist.
	 * Synchronizing ensureLoaded keeps two threads from each creating one.
	 */
	private static Random shuffleRandom;

	public final String id;
	public final String title;
	/** The asset folder of the list: the part of the id before its '/'. */
	public final String folder;
	/** The episode activity's class name, and a part of it that names the list. */
	public String ownerClassName;
	/**
	 * Starts out as the folder part of the id; it is never set by the builders or the loader.
	 */
	public String classNameKey;

	public String description;
	public String artwork;
	public String creator;
	public String source;
	public String author;
	public String category;
	public String dateCreated;
	public String dateModified;
	public String dateAccessed;
	public String version;

	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	public ExpandMode expandMode = ExpandMode.MANUAL;
	/** The player state of this list, kept in step by AudioService. */
	public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/**
	 * -1 means there is no current track. The field is volatile so a change made on one thread is
	 * seen on others.
	 */
	private volatile int currentIndex = -1;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = items;
		// Example: the id "podcasts/latest" gives the folder "podcasts". An id without '/' is its
		// own folder, and a null id gives a null folder.
		int slash = id == null ? -1 : id.indexOf('/');
		folder = slash < 0 ? id : id.substring(0, slash);
		classNameKey = folder;
	}

	/**
	 * True when a track entry names a feed, which is read over the network; such a list is built
	 * by a playlist manager.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesResId);
		final String[] files = resources.getStringArray(filesResId);
		// When the arrays differ in length, only the shorter length is scanned. The type is
		// trimmed and compared ignoring case, and a feed entry with an empty file does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.FEED.equalsIgnoreCase(types[i].trim()) && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The track of entry i of the four arrays.
	 */
	static AudioItem entry(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
		// All four arrays must have an index i, or this throws ArrayIndexOutOfBoundsException.
		return new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Type.fromKeyword(types[i]));
	}

	/**
	 * Makes sure the generator behind the SHUFFLE order exists.
	 */
	public static synchronized void ensureLoaded() {
		if (shuffleRandom == null) {
			shuffleRandom = new Random();
		}
	}

	public int size() {
		return items.size();
	}

	/**
	 * Null for an index out of range, -1 included.
	 */
	public AudioItem getItem(int index) {
		// The bounds are checked against the current size, so an index stored earlier yields null
		// once it falls out of range.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isSamePlaylist(Playlist other) {
		// Lists are compared by id alone. A list with a null id is never the same as any other.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * True only for this very instance, which then needs nothing carried over.
	 */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrent(int index) {
		// -1 is never current, even when currentIndex is -1.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * The index of this very item, or -1.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Items are compared by reference, so an equal but distinct item is not found.
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			// The first track with the url wins, and a null url never matches.
			if (url != null && url.equals(items.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.url;
	}

	/**
	 * Steps back one track; the first track stays current.
	 */
	public void previous() {
		// From -1 on a non-empty list, the index also lands on 0. On an empty list the index stays
		// unchanged.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (!items.isEmpty()) {
			currentIndex = 0;
		}
	}

	/**
	 * Moves to the next track as the play order and repeat mode say: ONE_TRACK repeats only when
	 * the player advances, ALL_TRACKS wraps around. Returns false when the list has ended, and the
	 * current index is then left where it was.
	 */
	public boolean next(AdvanceMode mode) {
		final int count = items.size();
		if (count == 0) {
			return false;
		}
		// When the player repeats one track, the index is kept. A user skip falls through and
		// moves on even in ONE_TRACK mode, and so does an invalid current index.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// SHUFFLE may pick the current index again and never ends the list, whatever the repeat
		// mode. With three tracks, each call yields 0, 1 or 2.
		if (playOrder == PlayOrder.SHUFFLE) {
			ensureLoaded();
			currentIndex = shuffleRandom.nextInt(count);
			return true;
		}
		// Example with 3 tracks: index 1 moves to 2. Index 2 wraps to 0 under ALL_TRACKS and
		// otherwise returns false. From -1, the first track is chosen.
		if (currentIndex + 1 < count) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/**
	 * Builds a list on the activity side: empty, for a manager to expand, or straight from the
	 * four track arrays.
	 */
	public static class PlaylistBuilder {
		public String id;
		public ExpandMode expandMode = ExpandMode.MANUAL;
		public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String itemClassName;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistBuilder(Context context) {
		}

		/**
		 * One item per entry of the arrays, which are read in step: files, titles, descriptions,
		 * track types.
		 */
		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			final Resources resources = context.getResources();
			final String[] files = resources.getStringArray(filesResId);
			final String[] titles = resources.getStringArray(titlesResId);
			final String[] descriptions = resources.getStringArray(descriptionsResId);
			final String[] types = resources.getStringArray(typesResId);
			// The files array sets the count, and the other three arrays must be at least as long.
			for (int i = 0; i < files.length; i++) {
				items.add(entry(files, titles, descriptions, types, i));
			}
			return this;
		}

		public Playlist build() {
			// The built list has a null title and gets a copy of the items, so later fromResources
			// calls on this builder don't change a playlist already built.
			Playlist playlist = new Playlist(id, null, new ArrayList<AudioItem>(items));
			playlist.expandMode = expandMode;
			playlist.playOrder = playOrder;
			playlist.repeatMode = repeatMode;
			// itemClassName becomes ownerClassName, while classNameKey stays the folder part set
			// by the constructor.
			playlist.ownerClassName = itemClassName;
			return playlist;
		}
	}

	/**
	 * Builds a list from the four track arrays on a manager's worker thread: a feed entry is read
	 * over HTTP as RSS 2.0, one item per episode; any other entry is one item.
	 */
	public static class PlaylistExpander {
		private final String id;
		private final String title;
		public String description;
		public String artwork;
		public String creator;
		public String source;
		public String author;
		public String category;
		public String dateCreated;
		public String dateModified;
		public String dateAccessed;
		public String version;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * started stays true once expand() begins, and running is true only while expand() runs.
		 * cancelled may be set from another thread and is read between entries and between parser
		 * events.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		/**
		 * Set by expand() when a feed fails. build() then returns null.
		 */
		private boolean failed;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * A feed that can't be read fails the whole expansion, and build() then gives null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			try {
				// A cancel stops the loop at the next entry. Items read so far stay in the list,
				// but build() returns null anyway.
				for (int i = 0; i < files.length && !cancelled; i++) {
					if (AudioItem.Type.FEED.equalsIgnoreCase(types[i].trim())) {
						readFeed(files[i]);
					} else {
						items.add(entry(files, titles, descriptions, types, i));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				running = false;
			}
			return this;
		}

		private void readFeed(String url) throws IOException, XmlPullParserException {
			final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(url + ": HTTP " + connection.getResponseCode());
				}
				final XmlPullParser parser = Xml.newPullParser();
				// With namespaces off, prefixed names arrive whole, which is why "itunes:duration"
				// and "itunes:author" match as plain strings.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				// A null encoding lets the parser detect the encoding from the document itself.
				parser.setInput(connection.getInputStream(), null);
				boolean sawChannel = false;
				String channelTitle = null;
				AudioItem item = null;
				// A cancel ends the read early without an error. If it comes before <channel> is
				// seen, the check below reports the feed as not RSS.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						final String tag = parser.getName();
						if ("channel".equals(tag)) {
							sawChannel = true;
						} else if ("item".equals(tag)) {
							// Each <item> starts a REMOTE track whose album is the channel title,
							// when one was read before the item.
							item = new AudioItem(null, null, null, AudioItem.Type.REMOTE);
							item.album = channelTitle;
						} else if ("enclosure".equals(tag) && item != null) {
							item.url = parser.getAttributeValue(null, "url");
						} else if ("title".equals(tag)) {
							String text = parser.nextText().trim();
							if (item != null) {
								item.title = text;
							} else if (channelTitle == null) {
								channelTitle = text;
							}
						} else if (item != null && "description".equals(tag)) {
							item.description = parser.nextText().trim();
						} else if (item != null && "pubDate".equals(tag)) {
							item.date = parser.nextText().trim();
						} else if (item != null && "itunes:duration".equals(tag)) {
							// Example: "1:02:03" is stored as 3723 seconds.
							item.duration = parseDuration(parser.nextText().trim());
						} else if (item != null && ("author".equals(tag) || "itunes:author".equals(tag))) {
							item.artist = parser.nextText().trim();
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
						// An episode without an enclosure has nothing to play.
						if (item.url != null && item.url.length() > 0) {
							items.add(item);
						}
						// item is cleared so that tags between items aren't applied to the
						// finished episode.
						item = null;
					}
				}
				// A document without a <channel> element fails, even with HTTP 200, and that fails
				// the whole expansion.
				if (!sawChannel) {
					throw new IOException(url + " is not an RSS feed");
				}
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * Seconds from "SS", "MM:SS" or "HH:MM:SS"; 0 when unreadable.
		 */
		static int parseDuration(String text) {
			int seconds = 0;
			try {
				for (String part : text.split(":")) {
					// Each part shifts the total by 60: "1:02:03" gives (1*60+2)*60+3 = 3723, and
					// "90" gives 90. An empty text or "1:xx" throws and gives 0.
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isStarted() {
			return started;
		}

		public boolean isRunning() {
			return running;
		}

		public Playlist build() {
			// A failed or cancelled expansion yields no list, even if some items were read.
			if (failed || cancelled) {
				return null;
			}
			// The id and title come from the constructor, and the metadata comes from the public
			// fields set before build().
			Playlist playlist = new Playlist(id, title, new ArrayList<AudioItem>(items));
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.creator = creator;
			playlist.source = source;
			playlist.author = author;
			playlist.category = category;
			playlist.dateCreated = dateCreated;
			playlist.dateModified = dateModified;
			playlist.dateAccessed = dateAccessed;
			playlist.version = version;
			return playlist;
		}
	}

	/**
	 * Reads and writes a list as JSON in app storage, with the time it was written.
	 */
	public static class PlaylistLoader {
		public enum State { READY, STARTED, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * volatile so another thread can set CANCELLED, which open() checks after reading and
		 * readText() checks between chunks.
		 */
		public volatile State state = State.READY;
		/** When the file was written, in ms. */
		public long timestamp;
		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its time. A missing file throws FileNotFoundException.
		 */
		public void open(Context context, String filename) throws IOException {
			state = State.STARTED;
			// A missing file throws FileNotFoundException here, which the IOException branch marks
			// as FAILED and rethrows.
			try (FileInputStream in = context.openFileInput(filename)) {
				state = State.RUNNING;
				final String text = readText(in);
				// After a cancel, json stays unset and the state stays CANCELLED, so read() needs
				// an open() that ended in DONE.
				if (state == State.CANCELLED) {
					return;
				}
				// The file must hold a top-level object with a numeric timestamp. Otherwise the
				// JSONException branch marks it FAILED.
				json = new JSONObject(text);
				timestamp = json.getLong("timestamp");
				state = State.DONE;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(filename + " is not a saved playlist", e);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		/**
		 * The list opened by open().
		 */
		public Playlist read(Context context) throws IOException {
			try {
				// json is set only by a completed open(), so open() must have finished with state
				// DONE before this call.
				final JSONObject saved = json.getJSONObject("playlist");
				final JSONArray array = saved.getJSONArray("items");
				final List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					final JSONObject entry = array.getJSONObject(i);
					final AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("description", null),
							entry.optString("url", null), AudioItem.Type.valueOf(entry.getString("type")));
					item.album = entry.optString("album", null);
					item.artist = entry.optString("artist", null);
					item.date = entry.optString("date", null);
					// A missing duration reads as 0, and the other optional fields read as null.
					item.duration = entry.optInt("duration");
					items.add(item);
				}
				final Playlist loaded = new Playlist(saved.optString("id", null), saved.optString("title", null), items);
				loaded.ownerClassName = saved.optString("ownerClassName", null);
				// A missing currentIndex restores as -1, meaning no current track. The value is
				// not checked against the item count.
				loaded.currentIndex = saved.optInt("currentIndex", -1);
				loaded.repeatMode = RepeatMode.valueOf(saved.getString("repeatMode"));
				loaded.playOrder = PlayOrder.valueOf(saved.getString("playOrder"));
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
				throw new IOException("not a saved playlist", e);
			}
		}

		/**
		 * Needs a loader built with a playlist, because this method reads that playlist's items
		 * and settings.
		 */
		public void write(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try {
				final JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					// put with a null value removes the key, so null fields are left out and come
					// back as null through optString's fallback.
					array.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("url", item.url).put("type", item.type.name()).put("album", item.album)
							.put("artist", item.artist).put("date", item.date).put("duration", item.duration));
				}
				final JSONObject saved = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("ownerClassName", playlist.ownerClassName).put("currentIndex", playlist.currentIndex)
						.put("repeatMode", playlist.repeatMode.name()).put("playOrder", playlist.playOrder.name())
						.put("items", array);
				// The write time is stored beside the list, and open() reads it back into
				// timestamp.
				final String text = new JSONObject().put("timestamp", System.currentTimeMillis()).put("playlist", saved).toString();
				// MODE_PRIVATE replaces any earlier file of the same name.
				try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(text.getBytes(StandardCharsets.UTF_8));
				}
				state = State.DONE;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
		}

		private String readText(InputStream in) throws IOException {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			// Stops early once the state is CANCELLED and returns only what was read so far, which
			// open() then discards.
			for (int n; (n = in.read(buffer)) > 0 && state != State.CANCELLED; ) {
				bytes.write(buffer, 0, n);
			}
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		}

		public boolean isStarted() {
			// True only between the start of open() and the file being opened. RUNNING and every
			// later state make this false.
			return state == State.STARTED;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isFailed() {
			return state == State.FAILED;
		}
	}
}
