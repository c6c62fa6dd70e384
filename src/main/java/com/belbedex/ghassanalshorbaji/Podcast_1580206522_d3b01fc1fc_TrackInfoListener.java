package com.belbedex.ghassanalshorbaji;

final class Podcast_1580206522_d3b01fc1fc_TrackInfoListener implements InfoTask.InfoListener
{

    Podcast_1580206522_d3b01fc1fc_TrackInfoListener(Podcast_1580206522_d3b01fc1fc podcast_1580206522_d3b01fc1fc, AudioItem audioitem)
    {
        outer = podcast_1580206522_d3b01fc1fc;
        item = audioitem;
    }

    @Override
    public final void onLoadInfo(ListenerStats stats)
    {
        outer.showTrackInfo(item, stats);
    }

    @Override
    public final void onStatus(String response, int statusCode)
    {
        // Only status codes -3 and -1 keep the response body. Other errors are ignored.
        if(statusCode == -3 || statusCode == -1)
            outer.lastBadHtml = response;
    }

    final Podcast_1580206522_d3b01fc1fc outer;
    final AudioItem item;

}
