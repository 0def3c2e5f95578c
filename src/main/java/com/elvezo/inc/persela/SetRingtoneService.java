/*
 * Each request runs on the IntentService worker thread, one at a time. The intent extras give the
 * track, its asset folder and the sound type. The type picks a public directory and a MediaStore
 * flag column. On Android 10 and later the file is written through a MediaStore row created first;
 * earlier, it is written into the public directory and then registered by its path. The default is
 * set only when the insert returns a uri, and a result broadcast is sent in every case.
 */
package com.elvezo.inc.persela;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (a bundled asset or a file on
 * the web) into the shared folder for that sound, adds it to the MediaStore, makes it the default,
 * and broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Keys of the request's extras; RINGTONE_SET and ERROR below are the actions of the result
	 * broadcast.
	 */
	private static final String AUDIO_ITEM = "com.elvezo.inc.persela.SetRingtoneService.AUDIO_ITEM";
	private static final String AUDIO_FOLDER = "com.elvezo.inc.persela.SetRingtoneService.AUDIO_FOLDER";
	private static final String RINGTONE_TYPE = "com.elvezo.inc.persela.SetRingtoneService.RINGTONE_TYPE";
	private static final String RINGTONE_SET = "com.elvezo.inc.persela.SetRingtoneService.RINGTONE_SET";
	private static final String ERROR = "com.elvezo.inc.persela.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Starts as ERROR, so an exception or a null insert result reports failure.
		String result = ERROR;
		try {
			AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
			String folder = intent.getStringExtra(AUDIO_FOLDER);
			// With no extra the type is TYPE_RINGTONE, and any value other than notification or
			// alarm is handled as a ringtone.
			int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			String directory;
			String column;
			if (type == RingtoneManager.TYPE_NOTIFICATION) {
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			} else if (type == RingtoneManager.TYPE_ALARM) {
				directory = Environment.DIRECTORY_ALARMS;
				column = MediaStore.Audio.AudioColumns.IS_ALARM;
			} else {
				directory = Environment.DIRECTORY_RINGTONES;
				column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
			}
			// The last path segment is both the file name and the source of the extension, e.g.
			// "tracks/song.mp3" gives "song.mp3".
			String name = Uri.parse(item.uri).getLastPathSegment();
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
			// Opened before any MediaStore row or file is created, so an unreadable track fails
			// first.
			InputStream in = open(item, folder);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			// Sets IS_RINGTONE, IS_NOTIFICATION or IS_ALARM, which marks the entry as that kind of
			// sound.
			values.put(column, true);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the MediaStore makes the file in the shared folder, and the track
				// is written through it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(in, getContentResolver().openOutputStream(uri));
			} else {
				// mkdirs returns false when the folder already exists, so its result is not
				// checked.
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				// A file of the same name in that folder is overwritten.
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				// DATA points the new MediaStore row at the file just written.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			if (uri != null) {
				// Runs only after the file and its row both exist.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = RINGTONE_SET;
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		// Sent whether the request succeeded or failed; receivers tell the two outcomes apart by
		// the action.
		sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/**
	 * Opens the track: an asset at folder/uri (or uri without a folder), or the file at its URL.
	 */
	private InputStream open(final AudioItem item, final String folder) throws IOException {
		if (item.isAsset()) {
			// Folder "Audio1" and uri "a.mp3" give the asset "Audio1/a.mp3"; a null or empty
			// folder uses the uri alone.
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		// This call performs the request. Any code other than 200 disconnects and throws, so only
		// a successful response is read.
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + item.uri);
		}
		return connection.getInputStream();
	}

	/**
	 * Closes both streams when it finishes, whether it succeeds or fails, so callers hand it both
	 * streams.
	 */
	private static void copy(final InputStream in, final OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			// Writes only count bytes, since the last read may fill the buffer only in part; read
			// returns -1 at the end.
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
