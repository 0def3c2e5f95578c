/*
 * Callback that removes dialog 3, clears the task, fills the activity's track fields from the item
 * and the loaded tags, clears the pending item and then opens dialog 2.
 */
package com.elvezo.inc.persela;

final class Audio278991TrackInfoCallback implements TrackInfoCallback
{
    final Audio278991 audio;
    final AudioItem item;
    
Audio278991TrackInfoCallback(Audio278991 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
        
    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata tags)
    {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.trackTitle = item.title;
        // Null tags leave artist, album and year as empty strings rather than null; title and
        // description always come from the item.
        if ( tags != null)
        {
            audio.trackArtist = tags.artist;
            audio.trackAlbum = tags.album;
            audio.trackYear = tags.year;
        }
        else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.clearPendingTrackInfoItem();
        audio.showDialog(2);
    }
}
