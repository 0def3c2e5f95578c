/*
 * Calls onHandleIntent of the per-screen playlist managers directly with EXPAND, SAVE and LOAD
 * intents, on the test thread. It then checks the broadcasts recorded on the application and the
 * manager's static current playlist. A local HttpServer on loopback port 8080 answers
 * /playlist.m3u; each test picks the answer through m3u, either 200 with that text or 404. Actions
 * and extra keys are spelled out in full here, so they must match the strings the managers use.
 */
package com.elvezo.inc.persela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Every extra key is this prefix plus a suffix such as FILENAME, STATUS or PLAYLIST_ID.
	 */
	private static final String EXTRA = "com.elvezo.inc.persela.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Expected item URIs are built on this base, e.g. the relative entry music/one.mp3 is expected
	 * as url + "/music/one.mp3".
	 */
	private final String url = "http://media.persela.example:8080";
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads it while the test thread sets it; null
	 * makes the handler answer 404.
	 */
	private volatile String m3u;

	/** The screen's playlist host, mapped to this machine; it answers 404 while there is no M3U. */
	@Before
	public void serveM3u() throws Exception {
		// Port 8080 is fixed to match url, so each test can bind it only after stop() in @After
		// has released it.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/playlist.m3u", exchange -> {
			byte[] body = m3u != null ? m3u.getBytes(StandardCharsets.UTF_8) : new byte[0];
			// A length of -1 sends the 404 without a body; for 200 the length is the UTF-8 byte
			// count of the M3U.
			exchange.sendResponseHeaders(m3u != null ? 200 : 404, m3u != null ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * For example intent("Audio278978", "LOAD", f) gives the action
	 * com.elvezo.inc.persela.Audio278978.PlaylistManager.action.LOAD, with f as the FILENAME
	 * extra.
	 */
	private Intent intent(String manager, String action, String filename) {
		return new Intent("com.elvezo.inc.persela." + manager + ".PlaylistManager.action." + action)
				.putExtra(EXTRA + "FILENAME", filename);
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Takes the newest broadcast the application recorded; the list must not be empty, or
		// get(-1) throws.
		return sent.get(sent.size() - 1);
	}

	/** As Audio278991.expandPlaylist() sends it. */
	private void expand278991() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.playlistId = "Audio278991/playlist_759983_633959_278991";
		expander.activityClassName = "com.elvezo.inc.persela.Audio278991";
		// The expander's result is made the manager's current playlist before EXPAND is sent.
		// SAVE_AFTER_EXPANDING is why the first test expects a PLAYLIST_SAVED broadcast right
		// after PLAYLIST_EXPANDED.
		Audio278991_PlaylistManager.setCurrentPlaylist(expander.build());
		Intent expand = intent("Audio278991", "EXPAND", "Audio278991_playlist.json")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio278991_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio278991_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio278991_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio278991_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		Robolectric.buildService(Audio278991_PlaylistManager.class).create().get().onHandleIntent(expand);
	}

	@Test
	public void expandPutsTheM3uEntriesInPlaceAndSavesThem() throws Exception {
		// Two entries: the first has an EXTINF title; the second follows a blank line, has no
		// EXTINF and starts with a slash. The test expects a single slash after the base and the
		// file name two.mp3 as its title.
		m3u = "#EXTM3U\n#EXTINF:61,First Song\nmusic/one.mp3\n\n/two.mp3\n";
		expand278991();

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("com.elvezo.inc.persela.Audio278991.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
				sent.get(0).getAction());
		assertEquals("Audio278991/playlist_759983_633959_278991", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("com.elvezo.inc.persela.Audio278991.PlaylistManager.broadcast.PLAYLIST_SAVED",
				sent.get(1).getAction());
		Playlist expanded = Audio278991_PlaylistManager.getCurrentPlaylist();
		assertEquals(2, expanded.size());
		assertEquals(url + "/music/one.mp3", expanded.getUri(0));
		assertEquals("First Song", expanded.getItem(0).title);
		assertEquals(url + "/two.mp3", expanded.getUri(1));
		assertEquals("two.mp3", expanded.getItem(1).title);

		// Reads the saved file back with a new loader, so the save must hold the expanded entries
		// and the activityClassName given to the expander as source.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "Audio278991_playlist.json");
		Playlist saved = loader.getPlaylist(app);
		assertTrue(saved.isIdenticalTo(expanded));
		assertEquals("com.elvezo.inc.persela.Audio278991", saved.source);
	}

	@Test
	public void expandOfAnM3uThatCannotBeFetchedEndsInErrorExpanding() {
		// m3u stays null, so the fetch gets a 404 and the current playlist is expected to be left
		// empty.
		expand278991();

		Intent error = lastBroadcast();
		assertEquals("com.elvezo.inc.persela.Audio278991.PlaylistManager.broadcast.ERROR", error.getAction());
		assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(0, Audio278991_PlaylistManager.getCurrentPlaylist().size());
	}

	@Test
	public void loadGivesAFreshSavedCopyAndReportsStaleAndMissingOnes() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.playlistId = "Audio278978/playlist_759983_633959_278978";
		Playlist bundled = expander.fromResources(app, R.array.Audio278978_track_files, R.array.Audio278978_track_titles,
				R.array.Audio278978_track_descriptions, R.array.Audio278978_track_types).build();
		// The index is set before saving so the later load can show that it is kept.
		bundled.setCurrentIndex(2);
		Audio278978_PlaylistManager manager = Robolectric.buildService(Audio278978_PlaylistManager.class).create().get();
		Audio278978_PlaylistManager.setCurrentPlaylist(bundled);
		manager.onHandleIntent(intent("Audio278978", "SAVE", "Audio278978_playlist.json"));
		// Cleared so that the playlist checked after LOAD can only come from the saved file.
		Audio278978_PlaylistManager.setCurrentPlaylist(null);

		manager.onHandleIntent(intent("Audio278978", "LOAD", "Audio278978_playlist.json"));
		assertEquals("com.elvezo.inc.persela.Audio278978.PlaylistManager.broadcast.PLAYLIST_LOADED",
				lastBroadcast().getAction());
		Playlist loaded = Audio278978_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isIdenticalTo(bundled));
		// Expected to equal the text that starts playlistId, before its slash.
		assertEquals("Audio278978", loaded.folder);
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals("Middle Tone", loaded.getItem(1).title);

		File file = app.getFileStreamPath("Audio278978_playlist.json");
		// Backdates the file by two days (2 × 86400000 ms) against a MAX_AGE of one day, so the
		// load must report STALE.
		file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		manager.onHandleIntent(intent("Audio278978", "LOAD", "Audio278978_playlist.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
		assertEquals("com.elvezo.inc.persela.Audio278978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
				lastBroadcast().getAction());
		assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

		// With the file gone, even a load with no age limit reports NOT_FOUND.
		file.delete();
		manager.onHandleIntent(intent("Audio278978", "LOAD", "Audio278978_playlist.json"));
		assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
	}
}
