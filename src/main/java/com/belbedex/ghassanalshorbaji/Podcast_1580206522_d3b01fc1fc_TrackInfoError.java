package com.belbedex.ghassanalshorbaji;

import android.widget.Toast;

final class Podcast_1580206522_d3b01fc1fc_TrackInfoError
    implements Runnable
{

    Podcast_1580206522_d3b01fc1fc_TrackInfoError(Podcast_1580206522_d3b01fc1fc podcast_1580206522_d3b01fc1fc)
    {
        outer = podcast_1580206522_d3b01fc1fc;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Removes dialog 3 first; the duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast_1580206522_d3b01fc1fc outer;
}
