/*
 * Runs SetRingtoneService's onHandleIntent on the test thread with the extras a screen sends. It
 * checks the final broadcast and what the service left in Settings and the MediaStore. One case
 * sets a bundled track as the notification sound and follows the setting's URI to its MediaStore
 * row. The other names an asset that does not exist and expects ERROR with no audio rows added.
 */
package com.elvezo.inc.persela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Sends the intent the screens send (startSetRingtoneService) and returns the service's last broadcast. */
	private String setAsNotification(final String uri) {
		// The same intent goes to buildService and to onHandleIntent, so the service sees these
		// extras both ways.
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.elvezo.inc.persela.SetRingtoneService.AUDIO_ITEM", new AudioItem(uri, "Low Tone", "", AudioItem.Type.AUDIO));
		intent.putExtra("com.elvezo.inc.persela.SetRingtoneService.AUDIO_FOLDER", "Audio278978");
		intent.putExtra("com.elvezo.inc.persela.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		// Every final broadcast must carry CATEGORY_DEFAULT; the action is returned for the caller
		// to compare.
		assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
		return last.getAction();
	}

	@Test
	public void setsABundledTrackAsTheNotificationSound() throws Exception {
		assertEquals("com.elvezo.inc.persela.SetRingtoneService.RINGTONE_SET", setAsNotification("track_1.ogg"));

		// The setting holds a content URI string. The projection order (path, title,
		// IS_NOTIFICATION) is what getString(0), getString(1) and getInt(2) rely on below.
		Uri sound = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
		Cursor row = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.DATA,
				MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null);
		assertTrue(row.moveToFirst());
		// The file the MediaStore made in the shared Notifications folder holds the whole track.
		File copy = new File(row.getString(0));
		assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS), copy.getParentFile());
		// The expected size is that of asset Audio278978/track_1.ogg, the folder extra joined to
		// the item's uri, so a partial copy fails here.
		assertEquals(app.getAssets().openFd("Audio278978/track_1.ogg").getLength(), copy.length());
		assertEquals("Low Tone", row.getString(1));
		assertEquals(1, row.getInt(2));
		row.close();
	}

	@Test
	public void broadcastsErrorForATrackThatDoesNotExist() {
		assertEquals("com.elvezo.inc.persela.SetRingtoneService.ERROR", setAsNotification("missing.ogg"));
		// Counts every external audio row; zero shows that the failed attempt inserted nothing.
		Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertEquals(0, rows.getCount());
		rows.close();
	}
}
