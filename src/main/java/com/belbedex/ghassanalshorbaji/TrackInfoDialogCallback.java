/*
 * Fills the owner's trackInfo fields for one item from the loaded tags, then opens dialog 2. Title
 * and description always come from the item, shoutcast is always cleared, and showingTrackInfo is
 * set before the dialog is shown, so the dialog reads complete values.
 */
package com.belbedex.ghassanalshorbaji;

final class TrackInfoDialogCallback implements TrackInfoCallback {
  final Podcast_1580206523_220afed61e owner;
  final AudioItem item;

  TrackInfoDialogCallback(final Podcast_1580206523_220afed61e owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(final TrackInfo trackInfo) {
    // Dialog 3 is dismissed before dialog 2 is shown.
    owner.removeDialog(3);
    owner.trackInfoTitle = item.title;
    // A null trackInfo still opens the dialog, with artist, album and year set to empty strings so
    // no earlier track's values remain.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
