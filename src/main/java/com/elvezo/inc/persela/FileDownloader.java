/*
 * Keeps each running Download in a map by uri that only the main thread touches. onStartCommand
 * adds or flags entries, and each worker reports through post, which hands both the broadcast and
 * the map update to the main-thread handler. A Download copies the response into TO_PATH in 8 KB
 * chunks, checking its cancelled flag between reads.
 */
package com.elvezo.inc.persela;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH, each download on its own thread, and broadcasts DOWNLOADING and
 * then DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops the running download of FROM_URI.
 * A download that does not end in DOWNLOADED leaves no file behind. The service stops itself once
 * no download is running.
 */
public class FileDownloader extends Service {

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The running downloads by uri, touched on the main thread only.
	 */
	private final Map<String, Download> downloads = new HashMap<>();
	/**
	 * stopSelf(lastStartId) stops the service only if no start request has arrived since that id.
	 */
	private int lastStartId;

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		lastStartId = startId;
		final String fromUri = intent.getStringExtra("com.elvezo.inc.persela.extra.FROM_URI");
		if ("com.elvezo.inc.persela.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// Cancelling only sets the flag; the worker sees it before its next read.
			final Download download = downloads.get(fromUri);
			if (download != null) {
				download.cancelled = true;
			}
		} else {
			final Download download = new Download(intent);
			// A second request for the same uri replaces the map entry while the first keeps
			// running. The identity check in post keeps the older download's end from removing the
			// newer one.
			downloads.put(fromUri, download);
			new Thread(download).start();
		}

		// A cancel with nothing running stops the service at once.
		if (downloads.isEmpty()) {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Sends the broadcast of a download's event from the main thread. Every event but DOWNLOADING
	 * ends the download.
	 */
	private void post(final Download download, final String event, final String message) {
		// Workers call post from their own threads, and the handler moves the broadcast and the
		// map changes to the main thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				final Intent i = new Intent("com.elvezo.inc.persela.FileDownloader.broadcast." + event);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.elvezo.inc.persela.extra.FROM_URI", download.fromUri);
				i.putExtra("com.elvezo.inc.persela.extra.TO_PATH", download.toPath);
				i.putExtra("com.elvezo.inc.persela.extra.AUTOPLAY", download.autoplay);
				if (message != null) {
					i.putExtra("com.elvezo.inc.persela.extra.ERROR_MESSAGE", message);
				}
				sendBroadcast(i);

				if (!"DOWNLOADING".equals(event)) {
					// Removed only if this exact Download is still the entry for its uri.
					if (downloads.get(download.fromUri) == download) {
						downloads.remove(download.fromUri);
					}
					if (downloads.isEmpty()) {
						stopSelf(lastStartId);
					}
				}
			}
		});
	}

	private final class Download implements Runnable {
		final String fromUri;
		final String toPath;
		final String accept;
		final boolean autoplay;
		final List<String> unacceptableMimeTypes;
		volatile boolean cancelled;

		Download(final Intent intent) {
			fromUri = intent.getStringExtra("com.elvezo.inc.persela.extra.FROM_URI");
			toPath = intent.getStringExtra("com.elvezo.inc.persela.extra.TO_PATH");
			accept = intent.getStringExtra("com.elvezo.inc.persela.extra.ACCEPT_HEADER");
			autoplay = intent.getBooleanExtra("com.elvezo.inc.persela.extra.AUTOPLAY", false);
			unacceptableMimeTypes = intent.getStringArrayListExtra("com.elvezo.inc.persela.extra.UNACCEPTABLE_MIME_TYPES");
		}

		@Override
		public void run() {
			final File file = new File(toPath);
			String event = "DOWNLOADED";
			String message = null;
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(fromUri).openConnection();
				connection.setRequestProperty("Accept", accept);
				try (InputStream in = connection.getInputStream()) {
					final String type = connection.getContentType();
					// Parameters after ";" are dropped before the check, so "text/html;
					// charset=utf-8" is matched as "text/html".
					if (type != null && unacceptableMimeTypes.contains(type.split(";")[0].trim())) {
						throw new IOException("Unacceptable content type " + type + " from " + fromUri);
					}

					// Sent once the response is open and its type accepted, before any bytes are
					// written.
					post(this, "DOWNLOADING", null);
					try (OutputStream out = new FileOutputStream(file)) {
						final byte[] buffer = new byte[8192];
						// Cancelling stops the loop before the next read of up to 8192 bytes.
						for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
							out.write(buffer, 0, n);
						}
					}
				}
				// A cancel that lands after the last read still ends as CANCELLED, and the file is
				// deleted.
				if (cancelled) {
					event = "CANCELLED";
				}
			} catch (IOException e) {
				// Covers connection failures and error responses, which make getInputStream throw.
				event = "ERROR";
				message = e.getMessage();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}

			if (!"DOWNLOADED".equals(event)) {
				file.delete();
			}
			post(this, event, message);
		}
	}
}
