/*
 * Passes an InfoTask's results on to the owner: loaded listener stats go with the item to
 * owner.showTrackInfo, and some failing statuses record their url in owner.lastBadHtml.
 */
package com.belbedex.ghassanalshorbaji;

final class Podcast_1580206522_d3b01fc1fc_TrackInfoListener implements InfoTask.InfoListener
{

    Podcast_1580206522_d3b01fc1fc_TrackInfoListener(Podcast_1580206522_d3b01fc1fc owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoadInfo(ListenerStats stats)
    {
        owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onStatus(String url, int statusCode)
    {
        // Only status codes -3 and -1 keep the url. Other errors are ignored.
        if(statusCode == -3 || statusCode == -1)
            owner.lastBadHtml = url;
    }

    final Podcast_1580206522_d3b01fc1fc owner;
    final AudioItem item;

}
