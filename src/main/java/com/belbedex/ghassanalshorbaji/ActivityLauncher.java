/*
 * Keeps an activity and an intent together so that the screen can be opened later with a single
 * launch call, which starts the intent from that activity.
 */
package com.belbedex.ghassanalshorbaji;

import android.app.Activity;
import android.content.Intent;

/**
 * A screen to open once an interstitial ad is done with.
 */
public class ActivityLauncher {
	private final Activity activity;
	private final Intent intent;

	public ActivityLauncher(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	public void launch() {
		activity.startActivity(intent);
	}
}
