package com.belbedex.ghassanalshorbaji;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;
import java.util.function.Consumer;

/**
 * Reads the tags of an audio file by its URL or path.
 */
public class RemoteInfoTask extends InfoTask<String, TrackInfo> {

	public RemoteInfoTask(InfoListener listener) {
		super(listener);
	}

	/**
	 * The tags of the source handed to the retriever; null, with the task failed as -1, when it
	 * can't be read.
	 */
	static TrackInfo readTags(InfoTask<?, ?> task, String url, Consumer<MediaMetadataRetriever> source) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			source.accept(retriever);
			return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		} catch (RuntimeException e) {
			task.fail(url, -1, url + ": " + e.getMessage());
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected TrackInfo doInBackground(final String... urls) {
		return readTags(this, urls[0], retriever -> {
			if (urls[0].startsWith("http://") || urls[0].startsWith("https://")) {
				retriever.setDataSource(urls[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(urls[0]);
			}
		});
	}

	@Override
	protected void deliver(TrackInfo info) {
		listener.onInfoLoaded(info);
	}
}
