/*
 * Hosts a settings screen whose preferences come from the podcast_preferences XML. It also offers
 * getPlayMode, which reads the stored play mode and, as a side effect, copies the auto-download
 * flag into StorageUtils.
 */
package com.belbedex.ghassanalshorbaji;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * The podcasts' settings: how an episode that isn't downloaded plays, and whether queued
 * downloads start by themselves.
 */
public class PodcastPreferences extends AppCompatActivity {

	/**
	 * Keys into the default shared preferences, the store PreferenceFragmentCompat writes to, so
	 * they must match the keys in podcast_preferences.
	 */
	static final String KEY_PLAY_MODE = "play_mode";
	static final String KEY_AUTO_DOWNLOAD = "auto_download";

	/**
	 * The play mode set; read by every screen as it starts, which also hands StorageUtils the
	 * download setting.
	 */
	public static PlayMode getPlayMode(Context context) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		StorageUtils.autoDownload = preferences.getBoolean(KEY_AUTO_DOWNLOAD, false);
		// Defaults to STREAM when unset; a stored name that isn't a PlayMode constant makes
		// valueOf throw IllegalArgumentException.
		return PlayMode.valueOf(preferences.getString(KEY_PLAY_MODE, PlayMode.STREAM.name()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Only on first creation; after recreation the fragment manager restores the fragment, and
		// a second transaction would replace it with a new one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up just finishes, returning to whatever screen lies below in the back stack.
		finish();
		return true;
	}

	public static class SettingsFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.podcast_preferences, rootKey);
		}
	}
}
