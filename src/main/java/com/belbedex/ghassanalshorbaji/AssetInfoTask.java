/*
 * Background task that reads an asset's audio tags. The descriptor given to execute is handed to a
 * retriever through InfoTask.readTags, and the result goes to the listener.
 */
package com.belbedex.ghassanalshorbaji;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an audio file packed in the app's assets.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {

	public AssetInfoTask(InfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
		// Only the first descriptor is used, and try-with-resources closes it even when reading
		// fails.
		try (AssetFileDescriptor asset = assets[0]) {
			return readTags("asset", retriever ->
					retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()));
		} catch (IOException e) {
			// String.valueOf turns a null exception message into the text "null" rather than
			// passing null.
			fail("asset", -1, String.valueOf(e.getMessage()));
			return null;
		}
	}

	@Override
	protected void deliver(TrackInfo info) {
		listener.onInfoLoaded(info);
	}
}
