package com.elvezo.inc.persela;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map as JSON to the FILENAME file in the app's files and broadcasts SAVED
 * or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("com.elvezo.inc.persela.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("com.elvezo.inc.persela.extra.AUDIO_CACHE");
		String result = "SAVED";
		// MODE_PRIVATE replaces the whole file each time. A write that fails midway can leave
		// partial JSON, which AudioCacheLoader reports as ERROR.
		try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			out.write(cache.toJson().toString().getBytes("UTF-8"));
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}

		// The action ends in SAVED or ERROR. FILENAME goes on both so receivers can match the
		// reply to their request.
		final Intent i = new Intent("com.elvezo.inc.persela.AudioCacheSaver.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.elvezo.inc.persela.extra.FILENAME", filename);
		sendBroadcast(i);
	}
}
