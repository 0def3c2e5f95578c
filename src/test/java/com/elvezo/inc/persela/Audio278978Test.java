/*
 * Drives the screen of three bundled tracks under Robolectric, with an AudioService bound before
 * the activity is built. After each user action, Screens.deliver hands the screen's intents to the
 * service and returns them, so a test can check both the service state and what was sent. The
 * tests cover the playback controls, shuffle and repeat with their saved preferences, the drawn
 * shuffle icon, track info read from tags, sharing, the storage-permission flow for setting a
 * notification sound, and up navigation. Tests refer to tracks by row index (0 Low, 1 Middle, 2
 * High), so the order checked in open() has to hold.
 */
package com.elvezo.inc.persela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio278978Test {

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private Audio278978 screen;

	/**
	 * The service has to be bound before setup so the screen can reach it. Setup's intents are
	 * delivered before the rows are read, so the list reflects the service's playlist.
	 */
	@Before
	public void open() {
		service = Screens.bindAudioService();
		screen = Robolectric.buildActivity(Audio278978.class).setup().get();
		Screens.deliver(service);
		assertEquals(List.of("Low Tone", "Middle Tone", "High Tone"), Screens.rows(screen));
	}

	/**
	 * Returns the intents that the click produced, which lets a test check that an action reached
	 * the service or that nothing did.
	 */
	private List<Intent> click(final int id) {
		screen.findViewById(id).performClick();
		return Screens.deliver(service);
	}

	/**
	 * A fake context-menu item: its group id chooses the action and its item id carries the row.
	 * In these tests, group 6 opens track info, group 4 shares and group 2 sets a notification
	 * sound.
	 */
	private void trackMenu(final int group, final int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	private int visibility(final int id) {
		return screen.findViewById(id).getVisibility();
	}

	@Test
	public void playsTheTappedTrackPausesAndSkips() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// This taps the second row, Middle Tone. Screens.rows is called again only for its effect
		// on the list before the activation check; its result is not used.
		list.getChildAt(1).performClick();
		Screens.deliver(service);
		Screens.rows(screen);
		assertTrue(list.getChildAt(1).isActivated());
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals("Middle Tone", Screens.text(screen, R.id.track_title));
		assertEquals("0:00", Screens.text(screen, R.id.time_current));
		assertEquals("0:01", Screens.text(screen, R.id.time_total));

		// Pause, next and previous each go through the service. After previous the service is
		// playing again, so skipping does not keep the paused state.
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		click(R.id.next);
		assertEquals("High Tone", Screens.text(screen, R.id.track_title));
		click(R.id.prev);
		assertEquals("Middle Tone", Screens.text(screen, R.id.track_title));
		assertTrue(service.isPlaying());
	}

	@Test
	public void shuffleTogglesAndRepeatCyclesAndBothAreRemembered() {
		// The modes are saved under the AudioActivity preferences name, in private mode (0), so
		// the test reads the file the screen writes.
		SharedPreferences prefs = app.getSharedPreferences("com.elvezo.inc.persela.AudioActivity", 0);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

		// Repeat cycles ONE_TRACK, ALL_TRACKS, OFF. Each click shows its own toast and stores the
		// new mode, and three clicks bring it back to where it started.
		for (String[] step : new String[][] { { "Repeating the current song", "ONE_TRACK" },
				{ "Repeating all songs", "ALL_TRACKS" }, { "Repeat is off", "OFF" } }) {
			click(R.id.indicator_repeat);
			assertEquals(step[0], ShadowToast.getTextOfLatestToast());
			assertEquals(step[1], prefs.getString("REPEAT_MODE", null));
		}
	}

	/** Draws the control bar as the screen shows it; returns the pixels beside the shuffle icon and in its middle. */
	private int[] drawShuffle() {
		View bar = screen.findViewById(R.id.music_controls);
		View button = screen.findViewById(R.id.indicator_shuffle);
		Bitmap shot = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(shot));
		int[] at = new int[2];
		int[] origin = new int[2];
		button.getLocationInWindow(at);
		bar.getLocationInWindow(origin);
		// The button's window position minus the bar's, plus half its size, gives the icon's
		// center in bitmap coordinates. For example, a button at window x 500 in a bar at x 100
		// with width 48 gives x 424.
		int x = at[0] - origin[0] + button.getWidth() / 2;
		int y = at[1] - origin[1] + button.getHeight() / 2;
		// 14 dp turned into pixels is the distance to the left of the center used as the
		// background sample. At density 2.0 that is 28 px.
		int beside = (int) (14 * screen.getResources().getDisplayMetrics().density);
		return new int[] { shot.getPixel(x - beside, y), shot.getPixel(x, y) };
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shuffleShowsOnTheBarFadedWhenOffAndWhiteWhenOn() {
		// The sample beside the icon equals the primary color, which shows the probe lands on the
		// bar. The middle sample must then be white when shuffle is on and differ from the sample
		// taken when it was off.
		int[] off = drawShuffle();
		assertEquals(ContextCompat.getColor(app, R.color.primary), off[0]);
		click(R.id.indicator_shuffle);
		int[] on = drawShuffle();
		assertEquals(Color.WHITE, on[1]);
		assertNotEquals(on[1], off[1]);
	}

	@Test
	public void trackInfoShowsTheBundledTracksTags() throws Exception {
		// The decoder's answer for the bundled file, found by where it lies in the app's assets.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		// The asset has to be opened the same way the screen opens it, so that this DataSource's
		// key matches the source the retriever is given and the stored tags are found.
		AssetFileDescriptor file = app.getAssets().openFd("Audio278978/track_1.ogg");
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		// Only artist and date are stored. The album is left unset, which is why its row is
		// expected to be hidden.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Persela");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2026");

		// Tags load off the main thread, so the loop sleeps and drains the main looper until an
		// AlertDialog appears or 10 s pass. If it never appears, the lookups below fail the test.
		trackMenu(6, 0);
		long end = System.currentTimeMillis() + 10000;
		while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Low Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Persela", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("2026", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
	}

	@Test
	public void sharesATrack() {
		// Shares row 0. The started intent is an ACTION_SEND whose text is built from that row's
		// title.
		trackMenu(4, 0);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Low Tone", shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setsATrackAsTheNotificationSoundOnceStorageMayBeWritten() {
		// Row 2 (High Tone) without the storage permission. The screen asks with request code 2
		// and delivers nothing until the result arrives.
		trackMenu(2, 2);
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		assertTrue(Screens.deliver(service).isEmpty());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With the permission granted and storage mounted, the replayed result makes the screen
		// start SetRingtoneService. Type 2 is RingtoneManager.TYPE_NOTIFICATION.
		screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		Intent set = Screens.deliver(service).get(0);
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("High Tone", ((AudioItem) set.getParcelableExtra("com.elvezo.inc.persela.SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio278978", set.getStringExtra("com.elvezo.inc.persela.SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(2, set.getIntExtra("com.elvezo.inc.persela.SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void upReturnsToTheLauncher() {
		// DISPLAY_HOME_AS_UP must be set. Pressing home then starts MainActivity and finishes this
		// screen.
		assertNotEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
