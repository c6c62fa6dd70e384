/*
 * Error path of a track-info lookup, run as a Runnable; every trackInfo field and showingTrackInfo
 * keep their earlier values.
 */
package com.belbedex.ghassanalshorbaji;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Podcast_1580206523_220afed61e owner;

  TrackInfoErrorRunnable(final Podcast_1580206523_220afed61e owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    // Only closes dialog 3 and shows a long toast.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
