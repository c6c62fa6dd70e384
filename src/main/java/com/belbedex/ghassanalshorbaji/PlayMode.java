/*
 * A two-valued choice between streaming an episode and downloading it before playback.
 */
package com.belbedex.ghassanalshorbaji;

/**
 * How an episode that isn't downloaded yet is played: streamed from its URL, or downloaded into
 * the cache and then played. Chosen in the preferences.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
