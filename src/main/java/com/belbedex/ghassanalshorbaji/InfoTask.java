/*
 * Base for AsyncTask lookups that record a failure during doInBackground through fail().
 * onPostExecute, on the main thread, turns that failure into onStatus with the url and code, then
 * onInfoError with the message. On success the result goes to the subclass's deliver(), and a
 * cancelled task only calls onCancel(null). readTags builds a TrackInfo from the artist, album and
 * year tags and records a -1 failure when the retriever throws.
 */
package com.belbedex.ghassanalshorbaji;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * A background lookup of a track's details for the track-info dialog. Results and failures
 * reach the listener on the main thread; a cancelled task delivers no result.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * Receives a task's outcome: listener stats of a live stream, or the tags of a file.
	 */
	public interface InfoListener extends TrackInfoCallback {

		void onLoadInfo(ListenerStats stats);

		/** A file's tags; a listener that shows no tags is told there are no stats. */
		@Override
		default void onInfoLoaded(TrackInfo info) {
			onLoadInfo(null);
		}

		/** The lookup failed; by default the track is shown without stats. */
		default void onInfoError(String message) {
			onLoadInfo(null);
		}

		default void onCancel(ListenerStats stats) {
		}

		/**
		 * The code of a failed lookup of url: -1 when the server couldn't be read, -3 when its
		 * page wasn't a stats page.
		 */
		default void onStatus(String url, int statusCode) {
		}
	}

	protected final InfoListener listener;
	private String failedUrl;
	private int failureCode;
	/**
	 * Set only by fail(). A non-null message is what marks the task as failed in onPostExecute.
	 */
	private String failureMessage;

	protected InfoTask(InfoListener listener) {
		this.listener = listener;
	}

	/**
	 * Called from doInBackground when the lookup fails.
	 */
	protected final void fail(String url, int code, String message) {
		failedUrl = url;
		failureCode = code;
		failureMessage = message;
	}

	/**
	 * For the tasks that read a file's tags: the tags of the source handed to the retriever; null,
	 * with the task failed as -1, when it can't be read.
	 */
	protected final TrackInfo readTags(String url, Consumer<MediaMetadataRetriever> source) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The consumer sets the retriever's data source. A RuntimeException from it or from
			// extractMetadata becomes a -1 failure carrying url and the exception message.
			source.accept(retriever);
			return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		} catch (RuntimeException e) {
			fail(url, -1, url + ": " + e.getMessage());
			return null;
		} finally {
			try {
				// release() runs whether reading succeeded or not, and an IOException it throws is
				// ignored.
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected final void onPostExecute(Result result) {
		// The message, not the url or code, decides failure, so fail() called with a null message
		// still leads to deliver().
		if (failureMessage != null) {
			listener.onStatus(failedUrl, failureCode);
			listener.onInfoError(failureMessage);
		} else {
			deliver(result);
		}
	}

	@Override
	protected final void onCancelled(Result result) {
		// Any partial result is dropped: the listener always receives null here.
		listener.onCancel(null);
	}

	protected abstract void deliver(Result result);
}
