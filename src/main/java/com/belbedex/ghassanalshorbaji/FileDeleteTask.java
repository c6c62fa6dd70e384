/*
 * Deletes each given path on AsyncTask's background thread and passes the combined result to the
 * callback on the main thread.
 */
package com.belbedex.ghassanalshorbaji;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface Callback {
		void onComplete(boolean success);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// &= keeps trying every path, and one failed delete makes the result false. With no
			// paths given, the result is true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onComplete(success);
	}
}
