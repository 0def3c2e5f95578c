/*
 * Runnable that shows track info built from the item alone. It removes dialog 3, clears the
 * pending task and item, blanks artist, album, year and shoutcast, resets the scroll and then
 * opens dialog 2.
 */
package com.elvezo.inc.persela;

final class Audio278991FallbackRunnable
    implements Runnable
{

    final Audio278991 audio;
    final AudioItem item;

    Audio278991FallbackRunnable(Audio278991 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.clearPendingTrackInfoItem();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
