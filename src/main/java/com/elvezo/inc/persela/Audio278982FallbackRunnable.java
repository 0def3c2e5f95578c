/*
 * Opens EX_TRACK_INFO_DIALOG for an item using only the item's own title and description, with
 * artist, album, year and shoutcast set to empty strings.
 */
package com.elvezo.inc.persela;

final class Audio278982FallbackRunnable implements Runnable {

	final Audio278982 owner;
	final AudioItem item;
	
	Audio278982FallbackRunnable(final Audio278982 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// GET_TRACK_INFO_DIALOG is closed and the pending task and item are cleared first, and
		// showingTrackInfo is true by the time EX_TRACK_INFO_DIALOG opens.
		owner.removeDialog(Audio278982.GET_TRACK_INFO_DIALOG);
		owner.clearTrackInfoTask();
		owner.clearPendingTrackInfoItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio278982.EX_TRACK_INFO_DIALOG);
	}
	
}
