/*
 * Reads one bundled track's tags. doInBackground points a MediaMetadataRetriever at the
 * descriptor's bytes for TrackMetadata.read, and onPostExecute passes the result to the callback.
 */
package com.elvezo.inc.persela;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's tags and answers the callback with them, or with null when none can be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

	private final TrackInfoCallback callback;

	public AssetInfoTask(final TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(final AssetFileDescriptor... files) {
		// Only the first descriptor is used, and the task closes it when done.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length pick out the track, since an asset descriptor can cover part of a
			// larger file.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return TrackMetadata.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
			try {
				file.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(final TrackMetadata metadata) {
		callback.onTrackInfoLoaded(metadata);
	}
}
