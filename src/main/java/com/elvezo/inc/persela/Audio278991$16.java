package com.elvezo.inc.persela;

/**
 * Listener for track-info fetches for one item. Successful results are passed back to the
 * activity; some failure codes keep the returned HTML.
 */
final class Audio278991$16 implements HtmlFetchTask.Listener
{
    final Audio278991 audio;
    final AudioItem item;
    
Audio278991$16(Audio278991 audio, AudioItem audioitem)
    {
        super();
        this.audio = audio;
        item = audioitem;
        
    }

    @Override
    public final void onTrackInfoParsed(TrackInfo trackinfo)
    {
        audio.onTrackInfoLoaded(item, trackinfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        switch(code) {
        // Only codes -3 and -1 store the HTML; every other failure is dropped without a trace.
        case -3:
        case -1: 
            audio.lastBadHtml = html;
            break;
        default:
            break;
        }
    }
}
