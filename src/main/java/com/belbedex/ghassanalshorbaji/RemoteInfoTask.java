package com.belbedex.ghassanalshorbaji;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file by its URL or path.
 */
public class RemoteInfoTask extends InfoTask<String, TrackInfo> {

	public RemoteInfoTask(InfoListener listener) {
		super(listener);
	}

	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (urls[0].startsWith("http://") || urls[0].startsWith("https://")) {
				retriever.setDataSource(urls[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(urls[0]);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			fail(urls[0], -1, urls[0] + ": " + e.getMessage());
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void deliver(TrackInfo info) {
		listener.onInfoLoaded(info);
	}
}
