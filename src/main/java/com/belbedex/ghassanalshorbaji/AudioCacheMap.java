/*
 * Index of downloaded audio, keyed by uri, that tracks each entry's status, progress, downloaded
 * flag and file path in a LinkedHashMap kept in insertion order. Setters create an entry on first
 * use. Any insert past capacity evicts the oldest entries and deletes their downloaded files on a
 * FileDeleteTask, reporting through deleteCallback. Status and downloaded changes reach
 * statusListener outside the map's lock. read and write store the index as one JSON object with an
 * entries array in app-private storage.
 */
package com.belbedex.ghassanalshorbaji;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's index: one CacheItem per uri, at most capacity of them. When a new entry
 * passes the capacity, the oldest is dropped and its file deleted.
 */
public class AudioCacheMap {

	public interface CacheDeleteCallback {
		void onDeleteResult(String uri, String path, boolean success);
	}

	/** A map that stays empty, for where no cache is selected. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Both callbacks are volatile and are read once into a local before use, so other threads can
	 * swap them without holding the map's lock.
	 */
	public volatile CacheController.StatusListener statusListener;
	public volatile CacheDeleteCallback deleteCallback;

	/**
	 * With capacity 0, as in EMPTY, put evicts each entry right after adding it, so every write
	 * leaves the map empty.
	 */
	private final int capacity;
	/**
	 * Insertion order, not access order: putting an existing uri again keeps its place, so the
	 * oldest entry is always the one added first.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(int capacity, CacheDeleteCallback deleteCallback) {
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	/**
	 * Takes in the other map's entries; where both hold a uri, the other's entry wins.
	 */
	public synchronized void merge(AudioCacheMap other) {
		// Merging null or the map itself does nothing.
		if (other == null || other == this) {
			return;
		}
		// The other map's lock is held while its entries are read. The CacheItem objects are
		// stored by reference, so both maps then share them.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				// Merged entries go through put, so capacity still holds. For example, merging 5
				// new uris into a full map of capacity 10 evicts its 5 oldest entries.
				put(entry.getKey(), entry.getValue());
			}
		}
	}

	public synchronized int getProgress(String uri) {
		CacheItem item = items.get(uri);
		return item == null ? -1 : item.progress;
	}

	public void setProgress(String uri, int progress) {
		synchronized (this) {
			// entry() creates the item when it is missing, so setting progress for an unknown uri
			// adds it and may evict the oldest entry.
			entry(uri).progress = progress;
		}
	}

	/**
	 * Progress and status are set under two separate holds of the lock, not as one step.
	 */
	public void setProgress(String uri, int progress, CacheItem.CacheStatus status) {
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	/**
	 * A change of status is reported to the status listener.
	 */
	public void setStatus(String uri, CacheItem.CacheStatus status) {
		synchronized (this) {
			CacheItem item = entry(uri);
			// An unchanged status returns early, so the listener only hears real changes.
			if (item.status == status) {
				return;
			}
			item.status = status;
		}
		// The listener runs after the lock is released, so the map's lock is never held while
		// listener code runs.
		notifyListener(uri, status);
	}

	public synchronized CacheItem.CacheStatus getStatus(String uri) {
		CacheItem item = items.get(uri);
		// An unknown uri reads as NONE without creating an entry. Only the setters create entries.
		return item == null ? CacheItem.CacheStatus.NONE : item.status;
	}

	public synchronized boolean isDownloaded(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.downloaded;
	}

	/**
	 * A change is reported to the status listener, with the entry's status, so that it is saved.
	 */
	public void setDownloaded(String uri, boolean downloaded) {
		CacheItem.CacheStatus status;
		synchronized (this) {
			CacheItem item = entry(uri);
			if (item.downloaded == downloaded) {
				return;
			}
			item.downloaded = downloaded;
			status = item.status;
		}
		// The status passed is the entry's current one, so the listener is called even though the
		// status didn't change.
		notifyListener(uri, status);
	}

	public synchronized String getPath(String uri) {
		CacheItem item = items.get(uri);
		return item == null ? null : item.path;
	}

	public synchronized void setPath(String uri, String path) {
		CacheItem item = entry(uri);
		item.path = path;
		// fileName is derived from the path every time the path is set, keeping the two in step.
		// read does the same.
		item.fileName = AudioCacheService.getFileName(path);
	}

	/**
	 * A new file path in the cache directory for the uri, named after the uri's last segment.
	 */
	public String createPath(String uri) {
		// The query and fragment are cut off first. The last segment then has every character
		// other than letters, digits, dot, underscore and hyphen replaced, so ep%201.mp3 becomes
		// ep_201.mp3.
		String name = AudioCacheService.getFileName(uri.replaceAll("[?#].*$", "")).replaceAll("[^A-Za-z0-9._-]", "_");
		// The prefix is the whole uri's hash in hex, which toHexString writes unsigned, so it is
		// at most eight digits and has no sign. This lets uris with the same last segment get
		// different names.
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "-" + name).getPath();
	}

	/**
	 * The podcasts folder of shared storage, where downloaded episodes are kept.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
				"ghassanalshorbaji").getAbsolutePath();
	}

	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// An unknown uri gets CacheItem.empty() rather than null, and no entry is created.
		return item == null ? CacheItem.empty() : item;
	}

	public synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	/**
	 * The type of the downloaded file, from its name; null when there is none.
	 */
	public String getContentType(String uri) {
		String path = getPath(uri);
		// The type is guessed from the path's extension only; the file isn't read. An unknown
		// extension gives null.
		return path == null ? null : URLConnection.guessContentTypeFromName(path);
	}

	private void notifyListener(String uri, CacheItem.CacheStatus status) {
		CacheController.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	/**
	 * Every caller holds the map's lock. A missing uri is added through put, so eviction rules
	 * apply.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			put(uri, item);
		}
		return item;
	}

	private void put(String uri, CacheItem item) {
		items.put(uri, item);
		// The loop stops once size is within capacity, removing from the front of insertion order.
		// With capacity 3 holding a, b and c, putting d removes only a. The new item is last, so
		// it survives unless capacity is 0.
		for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); items.size() > capacity && it.hasNext(); ) {
			final Map.Entry<String, CacheItem> oldest = it.next();
			it.remove();
			final String path = oldest.getValue().path;
			// Only downloaded entries with a path have a file to delete; other entries are just
			// dropped from the index.
			if (oldest.getValue().downloaded && path != null) {
				// The entry leaves the index before its file is deleted on the task. The callback
				// gets the evicted uri, its path and whether the delete succeeded.
				new FileDeleteTask(new FileDeleteTask.Callback() {
					@Override
					public void onComplete(boolean success) {
						CacheDeleteCallback callback = deleteCallback;
						if (callback != null) {
							callback.onDeleteResult(oldest.getKey(), path, success);
						}
					}
				}).execute(path);
			}
		}
	}

	/**
	 * Reads an index file from app storage; a missing file throws FileNotFoundException.
	 */
	static AudioCacheMap read(Context context, String fileName) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (FileInputStream in = context.openFileInput(fileName)) {
			final byte[] buffer = new byte[8192];
			// Reading stops at the first read that returns 0 or -1, and the whole file is gathered
			// before parsing.
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
		}
		// A loaded map takes the default size, not the size it was saved with, and has no delete
		// callback. An index with more entries than that size loses its oldest entries while
		// loading, and their files are deleted without a callback.
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try {
			final JSONArray entries = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("entries");
			for (int i = 0; i < entries.length(); i++) {
				final JSONObject entry = entries.getJSONObject(i);
				final CacheItem item = new CacheItem();
				// valueOf throws IllegalArgumentException for an unknown status name, which is
				// reported below as a bad index, just like malformed JSON.
				item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
				item.downloaded = entry.getBoolean("downloaded");
				item.progress = entry.getInt("progress");
				// write leaves out a null path because put with a null value removes the key, so a
				// missing path reads back here as null.
				item.path = entry.optString("path", null);
				item.fileName = item.path == null ? null : AudioCacheService.getFileName(item.path);
				map.put(entry.getString("uri"), item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(fileName + " is not a cache index", e);
		}
		return map;
	}

	/**
	 * Overwrites the private file with the whole index. Entries are written in insertion order, so
	 * read rebuilds the same eviction order.
	 */
	synchronized void write(Context context, String fileName) throws IOException {
		try {
			final JSONArray entries = new JSONArray();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				final CacheItem item = entry.getValue();
				entries.put(new JSONObject().put("uri", entry.getKey()).put("status", item.status.name())
						.put("downloaded", item.downloaded).put("progress", item.progress).put("path", item.path));
			}
			try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				out.write(new JSONObject().put("entries", entries).toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			// JSON errors are rethrown as IOException, so callers handle a single failure type.
			throw new IOException(e);
		}
	}
}
