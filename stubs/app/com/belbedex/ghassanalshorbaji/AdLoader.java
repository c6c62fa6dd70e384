/*
 * Every call returns at once; showInterstitial alone acts, running the launcher on the calling
 * thread.
 */
package com.belbedex.ghassanalshorbaji;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which isn't here: banners and content ads load nothing, and an
 * interstitial opens its screen at once.
 */
public final class AdLoader {

	private AdLoader() {
	}

	/** A banner into the screen's ad container: none, so the container stays empty. */
	public static void loadBanner(Activity activity, LinearLayout container) {
	}

	/** A content ad into the screen's ad container: none, so the container stays empty. */
	public static void loadContentAd(Activity activity, LinearLayout container) {
	}

	/** No interstitial is shown; the screen opens at once. */
	public static void showInterstitial(Activity activity, ActivityLauncher launcher) {
		launcher.launch();
	}

	/** Starts the ads of a screen afresh: there are none. */
	public static void reset() {
	}
}
