/*
 * Fetch listener that hands parsed track info, together with the item it was created for, to the
 * activity's onTrackInfoLoaded.
 */
package com.elvezo.inc.persela;

final class Audio278991HtmlListener implements HtmlFetchTask.Listener
{
    final Audio278991 audio;
    final AudioItem item;
    
Audio278991HtmlListener(Audio278991 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
        
    }

    @Override
    public final void onTrackInfoParsed(TrackInfo trackInfo)
    {
        audio.onTrackInfoLoaded(item, trackInfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Codes -3 and -1 keep the page in lastBadHtml; any other code is ignored.
        switch(code) {
        case -3:
        case -1: 
            audio.lastBadHtml = html;
            break;
        default:
            break;
        }
    }
}
