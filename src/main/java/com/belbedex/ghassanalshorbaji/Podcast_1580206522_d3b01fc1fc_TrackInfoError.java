/*
 * Runnable for a failed track-info lookup: it closes dialog 3 and shows a long toast, and leaves
 * every track field and showingTrackInfo as they were.
 */
package com.belbedex.ghassanalshorbaji;

import android.widget.Toast;

final class Podcast_1580206522_d3b01fc1fc_TrackInfoError
    implements Runnable
{

    Podcast_1580206522_d3b01fc1fc_TrackInfoError(Podcast_1580206522_d3b01fc1fc owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast_1580206522_d3b01fc1fc owner;
}
