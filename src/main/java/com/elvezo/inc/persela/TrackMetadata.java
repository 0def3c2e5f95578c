package com.elvezo.inc.persela;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file: artist, album and year ("" when a tag is missing).
 */
public class TrackMetadata {

	public final String artist;
	public final String album;
	public final String year;

	TrackMetadata(final String artist, final String album, final String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags from a retriever that has its data source; null when the file has none.
	 */
	static TrackMetadata read(final MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Some files have a date but no year tag. The date is used as the year, unchanged.
		if (year == null) {
			year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
		}
		// This is null only when all three tags are absent. A single tag is enough to build an
		// object.
		if (artist == null && album == null && year == null) {
			return null;
		}
		// Absent tags become "", so the fields are never null.
		return new TrackMetadata(artist != null ? artist : "", album != null ? album : "", year != null ? year : "");
	}
}
