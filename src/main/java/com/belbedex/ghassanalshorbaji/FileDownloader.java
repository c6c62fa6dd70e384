/*
 * Runs queued download intents one at a time on a single worker thread, writes each response to a
 * .part file, and renames that file to the target on success. Each outcome is broadcast locally
 * with the request's extras copied. Cancel intents are handled in onStartCommand on the main
 * thread: they record a cancel time for the uri and close that uri's live connection. The worker
 * checks the recorded time before, during and after the transfer. queued counts accepted requests,
 * and the service stops itself once the last one finishes.
 */
package com.belbedex.ghassanalshorbaji;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. CANCEL is handled at once on
 * the main thread: it stops a running download of its uri, and any request for it queued before
 * the cancel.
 */
public class FileDownloader extends Service {

	private static final String ACTION_CANCEL = "com.belbedex.ghassanalshorbaji.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.";
	private static final String EXTRA = "com.belbedex.ghassanalshorbaji.extra.";
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	/**
	 * Holds the latest cancel time for each uri. A request whose TIMESTAMP is at or before that
	 * time counts as cancelled, so a newer request for the same uri still runs.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
	/**
	 * Holds the open connection for each uri while download() runs, so a cancel arriving on the
	 * main thread can find it and close it.
	 */
	private final Map<String, HttpURLConnection> connections = new ConcurrentHashMap<String, HttpURLConnection>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ExecutorService executor;
	/**
	 * Counts requests that were accepted but have not finished. It is changed only on the main
	 * thread: here and in the completion posted through handler.
	 */
	private int queued;

	@Override
	public void onCreate() {
		super.onCreate();
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public void onDestroy() {
		executor.shutdownNow();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
			// A cancel without a TIMESTAMP uses the current time, which cancels every request for
			// the uri made up to now.
			cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
			final HttpURLConnection connection = connections.get(uri);
			if (connection != null) {
				// Closing the connection ends a read that is waiting for data.
				new Thread(connection::disconnect).start();
			}
			// When nothing is queued, this cancel was the only work, so the service stops.
			// Otherwise the completion of the last download stops it.
			if (queued == 0) {
				stopSelf(startId);
			}
		} else if (intent != null) {
			queued++;
			executor.execute(new Runnable() {
				@Override
				public void run() {
					download(intent);
					// The decrement is posted to the main thread so that queued is only touched
					// there. stopSelf(startId) has no effect if a newer start command has arrived
					// since.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (--queued == 0) {
								stopSelf(startId);
							}
						}
					});
				}
			});
		}
		// START_NOT_STICKY: if the process is killed, requests that were still pending are not
		// redelivered.
		return START_NOT_STICKY;
	}

	/**
	 * Example: a request stamped 1000 is cancelled by a cancel stamped 1000 or 1500, but not by
	 * one stamped 900.
	 */
	private boolean isCancelled(String uri, long requestTime) {
		final Long cancelTime = cancelTimes.get(uri);
		return cancelTime != null && cancelTime >= requestTime;
	}

	private void download(Intent request) {
		final String uri = request.getStringExtra(EXTRA + "FROM_URI");
		// A request without a TIMESTAMP gets 0, so any cancel recorded for its uri cancels it.
		final long requestTime = request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
		if (isCancelled(uri, requestTime)) {
			send(request, "CANCELLED");
			return;
		}
		send(request, "DOWNLOADING");
		final File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		// Bytes go to the .part file first, so a partly written file never appears under the
		// target name. The finally block deletes the part file whatever the outcome.
		final File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			// The connection is registered before the response is awaited, so a cancel can close
			// it even while it is connecting or waiting for headers.
			connections.put(uri, connection);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(getString(R.string.error_download_failed, "HTTP " + connection.getResponseCode()));
			}
			final String type = connection.getContentType();
			final ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type is matched, lower-cased and stripped of parameters. For example,
			// "Audio/MPEG; x=1" becomes "audio/mpeg", so the refused list must hold lower-case
			// types.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException(getString(R.string.error_download_refused, type));
			}
			// This is -1 when the server sends no length. It is then reported as a TOTAL_BYTES of
			// 0, and the done == total test never fires.
			final long total = connection.getContentLengthLong();
			long done = 0;
			long lastReport = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				final byte[] buffer = new byte[16384];
				// The cancel check runs once per buffer, so the copy stops within one 16 KiB read
				// after a cancel is recorded. A read of -1 ends the loop at end of stream.
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (isCancelled(uri, requestTime)) {
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					final long now = System.currentTimeMillis();
					// Progress goes out at most every 250 ms, plus once exactly at the end when
					// the length is known. Example: a 40000-byte body read as 16384, 16384 and
					// 7232 bytes in quick succession reports at 16384 (lastReport starts at 0) and
					// at 40000.
					if (now - lastReport >= PROGRESS_INTERVAL_MILLIS || done == total) {
						lastReport = now;
						send(new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, 0)), "PROGRESS");
					}
				}
			}
			// This is checked again after the loop because a cancel breaks the loop instead of
			// throwing, and the incomplete part file must not be renamed.
			if (isCancelled(uri, requestTime)) {
				send(request, "CANCELLED");
			} else if (part.renameTo(target)) {
				send(request, "DOWNLOADED");
			} else {
				throw new IOException(getString(R.string.error_download_failed, target.getPath()));
			}
		} catch (IOException e) {
			// Closing the connection from a cancel surfaces here as an IOException, so it is
			// reported as CANCELLED rather than ERROR.
			if (isCancelled(uri, requestTime)) {
				send(request, "CANCELLED");
			} else {
				// When the exception has no message, toString() is used instead, so ERROR_MESSAGE
				// is never empty.
				final String message = e.getMessage() != null && e.getMessage().length() > 0 ? e.getMessage() : e.toString();
				send(new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", message), "ERROR");
			}
		} finally {
			// This runs on every path. After a successful rename the part file no longer exists,
			// so the delete finds nothing to remove.
			connections.remove(uri);
			if (connection != null) {
				connection.disconnect();
			}
			part.delete();
		}
	}

	private void send(Intent request, String result) {
		// The action is the prefix plus the result name, such as ...broadcast.PROGRESS. The
		// request's extras travel along so receivers can tell which uri the broadcast concerns.
		final Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
