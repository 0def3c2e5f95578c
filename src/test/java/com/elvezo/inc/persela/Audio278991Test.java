/*
 * Tests a screen whose one track is an M3U playlist fetched over HTTP. Before each test a local
 * server on port 8080 starts answering /playlist.m3u with the current `m3u` text and counting
 * requests, and a playlist manager service is created. open() sets up the activity and returns the
 * steps Screens.manage reports. Tests also read the manager's broadcasts with their common prefix
 * removed. The tests check the first fetch, expansion and save; reuse of the saved copy; refresh;
 * playing an entry with a time display that blinks while paused; and tags shown for an entry.
 */
package com.elvezo.inc.persela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The screen whose one track is an M3U playlist on media.persela.example:8080, which the tests'
 * hosts file maps to this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio278991Test {

	/**
	 * Every manager broadcast action starts with this prefix. Removing it turns
	 * "…broadcast.PLAYLIST_SAVED" into "PLAYLIST_SAVED".
	 */
	private static final String BROADCAST = "com.elvezo.inc.persela.Audio278991.PlaylistManager.broadcast.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * This field is volatile because the server's handler thread reads it while a test thread may
	 * swap it. It holds two entries of 61 and 62 seconds, and the second entry uses a relative
	 * path with a directory.
	 */
	private volatile String m3u = "#EXTM3U\n#EXTINF:61,First Song\none.mp3\n#EXTINF:62,Second Song\none/two.mp3\n";
	private HttpServer server;
	private AudioService service;
	private Audio278991_PlaylistManager manager;
	private ActivityController<Audio278991> controller;
	private Audio278991 screen;

	@Before
	public void serveM3u() throws Exception {
		// The server has to be listening before any activity opens, because the first open fetches
		// the playlist at once.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/playlist.m3u", exchange -> {
			requests.incrementAndGet();
			byte[] body = m3u.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		service = Screens.bindAudioService();
		manager = Robolectric.buildService(Audio278991_PlaylistManager.class).create().get();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private List<String> open() {
		controller = Robolectric.buildActivity(Audio278991.class).setup();
		screen = controller.get();
		return Screens.manage(service, manager);
	}

	private List<String> managerBroadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (sent.getAction().startsWith(BROADCAST)) {
				actions.add(sent.getAction().substring(BROADCAST.length()));
			}
		}
		return actions;
	}

	/**
	 * Moves the main looper's clock forward by half a second, then reads whether the current time
	 * is shown. The blink test compares readings taken this way.
	 */
	private int timeVisibilityAfterHalfASecond() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return screen.findViewById(R.id.time_current).getVisibility();
	}

	@Test
	public void firstOpenExpandsTheServedM3uListsItsEntriesAndSavesThem() {
		// A first open finds no saved playlist, fetches and expands the served one exactly once,
		// lists both titles, and writes the JSON copy to app storage.
		assertEquals(List.of("LOAD", "EXPAND"), open());
		assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
		assertEquals(1, requests.get());
		assertEquals(List.of("First Song", "Second Song"), Screens.rows(screen));
		assertTrue(app.getFileStreamPath("Audio278991_playlist.json").exists());
	}

	@Test
	public void openedAgainListsTheSavedCopyWithoutFetching() {
		open();
		// The first screen is torn down and its work flushed. Clearing the broadcasts then makes
		// the checks below see only the second open.
		controller.pause().stop().destroy();
		Screens.manage(service, manager);
		shadowOf(app).clearBroadcastIntents();

		assertEquals("LOAD", open().get(0));
		assertEquals("PLAYLIST_LOADED", managerBroadcasts().get(0));
		assertEquals(1, requests.get());
		assertEquals(List.of("First Song", "Second Song"), Screens.rows(screen));
	}

	@Test
	public void refreshExpandsTheM3uAgain() {
		open();
		// The body is changed before refresh so the new list can only come from a new fetch, and
		// the request count rising to 2 confirms it.
		m3u = "#EXTM3U\n#EXTINF:63,Third Song\nthree.mp3\n";
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertEquals(List.of("EXPAND"), Screens.manage(service, manager));
		assertEquals(2, requests.get());
		assertEquals(List.of("Third Song"), Screens.rows(screen));
	}

	@Test
	public void playsAnEntryWhoseTimeBlinksOnlyWhilePaused() {
		open();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		Screens.rows(screen);
		list.getChildAt(1).performClick();
		Screens.deliver(service);
		assertTrue(service.isPlaying());
		assertEquals("http://media.persela.example:8080/one/two.mp3", service.getCurrentItem().uri);
		assertEquals("Second Song", Screens.text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, timeVisibilityAfterHalfASecond());

		// While paused, readings half a second apart alternate between visible and hidden. So the
		// first and second differ, and the third matches the first.
		screen.findViewById(R.id.pause).performClick();
		Screens.deliver(service);
		int first = timeVisibilityAfterHalfASecond();
		int second = timeVisibilityAfterHalfASecond();
		assertNotEquals(first, second);
		assertEquals(first, timeVisibilityAfterHalfASecond());
	}

	@Test
	public void trackInfoShowsTheEntrysTags() throws Exception {
		open();
		// The tags are keyed by the URL with an empty header map, the same form UrlInfoTask passes
		// to setDataSource, so the background read finds them.
		DataSource entry = DataSource.toDataSource("http://media.persela.example:8080/one.mp3", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(entry, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Persela");
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		long end = System.currentTimeMillis() + 10000;
		// Waits up to 10 s for the info dialog, sleeping and draining the main looper, because the
		// tags load off the main thread.
		while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("First Song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Persela", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
	}
}
