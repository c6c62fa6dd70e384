/*
 * Callback that receives the TrackInfo an info task produced.
 */
package com.belbedex.ghassanalshorbaji;

/**
 * Receives the tags an info task read from a file.
 */
public interface TrackInfoCallback {
	void onInfoLoaded(TrackInfo info);
}
