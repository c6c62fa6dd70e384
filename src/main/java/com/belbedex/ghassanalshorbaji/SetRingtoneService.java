/*
 * Each request runs on the IntentService's worker thread. onHandleIntent reads the item, asset
 * folder and sound type from extras, opens the audio with open, copies it into the media store
 * with store, makes the new URI the default for that type, and broadcasts the outcome locally
 * through sendResult. Any IOException or RuntimeException on the way, including one from a missing
 * item, becomes a single ERROR broadcast carrying the exception's message, so each non-null intent
 * ends in exactly one broadcast.
 */
package com.belbedex.ghassanalshorbaji;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: its audio (an asset, the cached
 * download, a local file or the URL) is copied into the shared folder for that kind of sound
 * through the media store, and made the default sound of RINGTONE_TYPE. Reports RINGTONE_SET or
 * ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.belbedex.ghassanalshorbaji.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is dropped with no broadcast at all.
		if (intent == null) {
			return;
		}
		final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without the extra, the sound is set as the ringtone.
		final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		final Intent result;
		// try-with-resources closes the source stream whether the copy succeeds or fails.
		try (InputStream in = open(item, folder)) {
			final Uri uri = store(item, type, in);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			// The reply is built inside the try but sent only after the stream is closed.
			result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type)
					.putExtra(PREFIX + "RINGTONE_URI", uri.toString());
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			sendResult(new Intent(PREFIX + "ERROR").putExtra("com.belbedex.ghassanalshorbaji.extra.ERROR_MESSAGE",
					getString(R.string.error_unable_to_set_sound, String.valueOf(e.getMessage()))));
			return;
		}
		sendResult(result);
	}

	private void sendResult(Intent result) {
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// An asset is looked up as folder/url, or as url alone when the folder is null or
			// empty; e.g. folder "audio" and url "a.mp3" open "audio/a.mp3".
			return getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
		}
		// A finished download is preferred over the network, but only when the index marks it
		// downloaded and the file is still on disk; the cache map is null when none is registered
		// under that name.
		final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		if (cache != null && cache.isDownloaded(item.url) && new File(cache.getPath(item.url)).exists()) {
			return new FileInputStream(cache.getPath(item.url));
		}
		if (item.isLocalFile()) {
			return new FileInputStream(item.url);
		}
		// Anything that is not an asset, a cached file or a local file is streamed from its URL.
		return new URL(item.url).openStream();
	}

	/**
	 * Adds the sound to the media store as a file in the shared folder for its kind, and gives
	 * its content URI.
	 */
	private Uri store(AudioItem item, int type, InputStream in) throws IOException {
		// Notification and alarm types go to their own public folders; every other type,
		// TYPE_RINGTONE included, goes to Ringtones.
		final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		final String name = AudioCacheService.getFileName(item.url.replaceAll("[?#].*$", ""));
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		// For the three known types exactly one of these flags is true; any other type leaves all
		// three false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		final Uri uri;
		final OutputStream out;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// The media store makes the file; the sound is written through it.
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// An output stream is opened only when insert gave a URI.
			out = uri == null ? null : getContentResolver().openOutputStream(uri);
		} else {
			// Before Q, the file is written straight into the public folder, and its path is
			// passed as DATA when the row is inserted.
			final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		}
		// Either null ends in an IOException naming the file, which onHandleIntent turns into an
		// ERROR broadcast.
		if (uri == null || out == null) {
			throw new IOException(name);
		}
		try (OutputStream target = out) {
			final byte[] buffer = new byte[16384];
			// Copies in 16 KB chunks until the end of the stream; closing target when the block
			// ends completes the file.
			for (int n; (n = in.read(buffer)) > 0; ) {
				target.write(buffer, 0, n);
			}
		}
		return uri;
	}
}
