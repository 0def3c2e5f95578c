/*
 * Runnable for an Audio278991 activity that removes dialog 3 and shows a long toast saying the
 * track info could not be fetched.
 */
package com.elvezo.inc.persela;

import android.widget.Toast;

final class Audio278991ErrorRunnable
    implements Runnable
{
    final Audio278991 audio;

    Audio278991ErrorRunnable(Audio278991 audio)
    {
        super();
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
