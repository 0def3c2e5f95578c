package com.elvezo.inc.persela;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track on the web and answers the callback with them, or with null when none
 * can be read.
 */
public class UrlInfoTask extends TrackInfoTask<String, TrackMetadata> {

	private final TrackInfoCallback callback;

	public UrlInfoTask(final TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(final String... urls) {
		// A new retriever is made for each fetch and released in finally, whether the read
		// succeeds or fails.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The empty header map matters. Tests register shadow metadata under this exact URL
			// and map pair.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return TrackMetadata.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// release() declares IOException. It is dropped so it cannot replace the returned
			// result.
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(final TrackMetadata metadata) {
		// This runs on the main thread. AsyncTask calls onCancelled instead after a cancel, so a
		// cancelled fetch gets no answer.
		callback.onTrackInfoLoaded(metadata);
	}
}
