package com.elvezo.inc.persela;

/**
 * Answers a track-file tag fetch on the main thread; the metadata is null when nothing could be read.
 */
public interface TrackInfoCallback {

	/**
	 * UrlInfoTask calls this from onPostExecute with null when the retriever found no tags or
	 * failed.
	 */
	void onTrackInfoLoaded(TrackMetadata metadata);
}
