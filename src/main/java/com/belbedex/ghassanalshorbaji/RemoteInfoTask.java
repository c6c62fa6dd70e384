/*
 * Reads the tags of the first url on the task's background thread through readTags, and delivers
 * the TrackInfo to the listener's onInfoLoaded.
 */
package com.belbedex.ghassanalshorbaji;

import java.util.HashMap;

/**
 * Reads the tags of an audio file by its URL or path.
 */
public class RemoteInfoTask extends InfoTask<String, TrackInfo> {

	public RemoteInfoTask(InfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(final String... urls) {
		// Only urls[0] is used; any further urls are ignored.
		return readTags(urls[0], retriever -> {
			// http and https urls reach the retriever with an empty header map; anything else is
			// opened as a local path.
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
