/*
 * Opens the track-info dialog (2) for an item using only the item's own title and description,
 * with artist, album, year and shoutcast set to empty strings.
 */
package com.elvezo.inc.persela;

final class Audio278978FallbackRunnable implements Runnable {

	final Audio278978 owner;
	final AudioItem item;
	
	Audio278978FallbackRunnable(final Audio278978 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed and the owner's pending task and item are cleared before the fields
		// are filled, and showingTrackInfo is true by the time showDialog(2) runs.
		owner.removeDialog(3);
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
		owner.showDialog(2);
	}
	
}
