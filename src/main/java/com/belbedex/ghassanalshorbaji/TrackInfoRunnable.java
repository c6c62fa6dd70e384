/*
 * Opens the track-info dialog for an item without tags: after closing dialog 3, it takes title and
 * description from the item, blanks the other fields and shows dialog 2.
 */
package com.belbedex.ghassanalshorbaji;

final class TrackInfoRunnable implements Runnable {
  final Podcast_1580206523_220afed61e owner;
  final AudioItem item;

  TrackInfoRunnable(final Podcast_1580206523_220afed61e owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
