/*
 * Loads the audio-cache map that was saved as JSON. onHandleIntent reads the named file from the
 * app's private files, rebuilds the map with AudioCacheMap.fromJson and puts it on the reply,
 * whose action starts as LOADED.
 */
package com.elvezo.inc.persela;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the FILENAME file that AudioCacheSaver wrote and broadcasts LOADED with the map in
 * AUDIO_CACHE, or ERROR. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("com.elvezo.inc.persela.extra.FILENAME");
		final Intent i = new Intent("com.elvezo.inc.persela.AudioCacheLoader.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.elvezo.inc.persela.extra.FILENAME", filename);
		try {
			AudioCacheMap cache = new AudioCacheMap();
			final File file = getFileStreamPath(filename);
			if (file.exists()) {
				// The whole file is read into one buffer sized by its length.
				final byte[] data = new byte[(int) file.length()];
				try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
					in.readFully(data);
				}
				// Decoded as UTF-8, the charset AudioCacheSaver encodes with.
				cache = AudioCacheMap.fromJson(new JSONObject(new String(data, "UTF-8")));
			}
			i.putExtra("com.elvezo.inc.persela.extra.AUDIO_CACHE", cache);
		} catch (IOException | JSONException e) {
			// Only the action changes, so the ERROR broadcast still carries FILENAME but no map.
			i.setAction("com.elvezo.inc.persela.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(i);
	}
}
