package com.belbedex.ghassanalshorbaji;

final class Podcast_1580206522_d3b01fc1fc_TrackInfoFallback
    implements Runnable
{

    Podcast_1580206522_d3b01fc1fc_TrackInfoFallback(Podcast_1580206522_d3b01fc1fc podcast_1580206522_d3b01fc1fc, AudioItem audioitem)
    {
        outer = podcast_1580206522_d3b01fc1fc;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback that shows only the title and description.
        outer.removeDialog(3);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Podcast_1580206522_d3b01fc1fc outer;
    final AudioItem item;

}
