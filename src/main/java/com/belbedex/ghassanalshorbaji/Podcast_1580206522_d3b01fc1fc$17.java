package com.belbedex.ghassanalshorbaji;

final class Podcast_1580206522_d3b01fc1fc$17
    implements Runnable
{

    Podcast_1580206522_d3b01fc1fc$17(Podcast_1580206522_d3b01fc1fc podcast_1580206522_d3b01fc1fc, AudioItem audioitem)
    {
        outer = podcast_1580206522_d3b01fc1fc;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback that shows only the title and description. Unlike $16, refreshTrackInfoViews
        // runs before the fields change.
        outer.removeDialog(3);
        outer.dismissLoadingState();
        outer.refreshTrackInfoViews();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateInfoDisplay();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Podcast_1580206522_d3b01fc1fc outer;
    final AudioItem item;

}
