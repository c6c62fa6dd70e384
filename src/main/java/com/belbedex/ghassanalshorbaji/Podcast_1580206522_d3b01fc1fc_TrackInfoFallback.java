/*
 * Runnable that opens the track-info dialog for an item without reading any tags, so only what the
 * item itself carries can be shown.
 */
package com.belbedex.ghassanalshorbaji;

final class Podcast_1580206522_d3b01fc1fc_TrackInfoFallback
    implements Runnable
{

    Podcast_1580206522_d3b01fc1fc_TrackInfoFallback(Podcast_1580206522_d3b01fc1fc owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback that shows only the title and description.
        owner.removeDialog(3);
        // Every other field is blanked, so a track shown earlier leaves nothing behind.
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // The flag and the fields are all set before showDialog(2), in the same order the tag
        // callback uses.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Podcast_1580206522_d3b01fc1fc owner;
    final AudioItem item;

}
