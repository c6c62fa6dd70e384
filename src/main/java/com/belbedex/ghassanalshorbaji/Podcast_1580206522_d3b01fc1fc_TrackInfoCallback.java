/*
 * Fills the owner's track fields for one item and opens dialog 2 once an info task has read the
 * file's tags. Title and description always come from the item; artist, album and year come from
 * the TrackInfo, or are blanked when it is null, so no earlier track's values remain in the
 * dialog.
 */
package com.belbedex.ghassanalshorbaji;

final class Podcast_1580206522_d3b01fc1fc_TrackInfoCallback
    implements TrackInfoCallback
{

    Podcast_1580206522_d3b01fc1fc_TrackInfoCallback(Podcast_1580206522_d3b01fc1fc owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        owner.trackTitle = item.title;
        if(info != null)
        {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // The shoutcast field is cleared on both paths, since tags never supply it.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // Fields are set before showDialog(2), so it shows the new track.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Podcast_1580206522_d3b01fc1fc owner;
    final AudioItem item;

}
