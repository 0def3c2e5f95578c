/*
 * Fills the owner's track-info fields when metadata loading finishes, then opens
 * EX_TRACK_INFO_DIALOG. It closes GET_TRACK_INFO_DIALOG, drops the running task, takes the title
 * and description from the item, and takes artist, album and year from the metadata.
 */
package com.elvezo.inc.persela;

final class Audio278982TrackInfoCallback implements TrackInfoCallback {
	
	final Audio278982 owner;
	final AudioItem item;
	
	Audio278982TrackInfoCallback(final Audio278982 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackMetadata metadata) {
		owner.removeDialog(Audio278982.GET_TRACK_INFO_DIALOG);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		// A null metadata result still opens the dialog, with artist, album and year left as empty
		// strings.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		// The flag is set before clearPendingTrackInfoItem runs.
		owner.showingTrackInfo = true;
		owner.clearPendingTrackInfoItem();
		owner.showDialog(Audio278982.EX_TRACK_INFO_DIALOG);
	}
	
}
