package com.belbedex.ghassanalshorbaji;

final class Podcast_1580206522_d3b01fc1fc_TrackInfoCallback
    implements TrackInfoCallback
{

    Podcast_1580206522_d3b01fc1fc_TrackInfoCallback(Podcast_1580206522_d3b01fc1fc podcast_1580206522_d3b01fc1fc, AudioItem audioitem)
    {
        outer = podcast_1580206522_d3b01fc1fc;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        outer.trackTitle = item.title;
        if(info != null)
        {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackYear = info.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        // Fields are set before showDialog(2), so it shows the new track.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Podcast_1580206522_d3b01fc1fc outer;
    final AudioItem item;

}
