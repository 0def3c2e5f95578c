/*
 * Relays an HtmlFetchTask's results to the owner: parsed track info goes to showTrackInfo for the
 * stored item.
 */
package com.elvezo.inc.persela;

final class Audio278978HtmlListener implements HtmlFetchTask.Listener {

	final Audio278978 owner;
	final AudioItem item;
	
	Audio278978HtmlListener(final Audio278978 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(final String badHtml, final int err) {
		// For error codes -3 and -1 the failing HTML is kept in lastBadHtml; other codes leave it
		// unchanged.
		switch (err) {
		case -3:
		case -1:
			owner.lastBadHtml = badHtml;
			break;
		default:
			break;
		}
	}		

	@Override
	public final void onTrackInfoParsed(final TrackInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}
	
}
