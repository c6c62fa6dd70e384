package com.belbedex.ghassanalshorbaji;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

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
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try (AssetFileDescriptor asset = assets[0]) {
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			return RemoteInfoTask.readTags(retriever);
		} catch (IOException | RuntimeException e) {
			fail(null, -1, String.valueOf(e.getMessage()));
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
