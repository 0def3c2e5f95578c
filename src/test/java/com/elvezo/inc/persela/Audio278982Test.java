/*
 * Covers the live-stream screen, whose two rows are streams instead of files. Tests that need the
 * status page start a local HttpServer through serve(), and stopServer() shuts it down afterwards.
 * One test plays a stream. Two open the info dialog, which shows the fetched page's fields or
 * hides them, and `fetches` counts how often the page was requested. The last test checks that a
 * stream is refused as a notification sound.
 */
package com.elvezo.inc.persela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The live-stream screen: its streams' host is mapped to loopback (src/test/resources/hosts), where
 * a test serves the status page.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio278982Test {

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private Audio278982 screen;
	/**
	 * Stays null in tests that never call serve(), which is why stopServer() checks it.
	 */
	private HttpServer server;
	/**
	 * Counts status-page requests for the whole test. serve() also uses it to pick which body to
	 * answer with.
	 */
	private final AtomicInteger fetches = new AtomicInteger();

	@Before
	public void open() {
		service = Screens.bindAudioService();
		screen = Robolectric.buildActivity(Audio278982.class).setup().get();
		Screens.deliver(service);
		assertEquals(List.of("Persela Radio One", "Persela Radio Two"), Screens.rows(screen));
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves the streams' status page on the port of their URLs, one body per fetch, the last one again. */
	private void serve(final String... pages) throws Exception {
		// Port 8000 on loopback matches the port in the stream URLs. Only one server can hold it
		// at a time, so each one is stopped after its test.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
		server.createContext("/7.html", exchange -> {
			// The body index is min(count, last). With two pages, fetch 0 gets page 0, fetch 1
			// gets page 1, and fetch 2 gets page 1 again.
			byte[] body = pages[Math.min(fetches.getAndIncrement(), pages.length - 1)].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	private void trackMenu(final int group, final int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	/** Opens the first stream's track info and waits for its dialog. */
	private AlertDialog trackInfo() throws Exception {
		trackMenu(6, 0);
		long end = System.currentTimeMillis() + 10000;
		// A dismissed dialog stays the latest one until a new dialog is shown. Checking
		// isShowing() keeps the second call from returning the old, dismissed dialog at once.
		while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing())
				&& System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String text(final AlertDialog dialog, final int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void playsAStream() {
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
		Screens.deliver(service);
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("Persela Radio One", Screens.text(screen, R.id.track_title));
	}

	@Test
	public void trackInfoShowsTheStreamsStatusPage() throws Exception {
		// The assertions read this comma list as: 12 listeners, 9 unique listeners, 128 kbps
		// bitrate, and the last field as the current song.
		serve("<html><body>12,1,30,100,9,128,Morning Song</body></html>");
		AlertDialog dialog = trackInfo();
		String eol = System.getProperty("line.separator");
		// The stream name and the song are joined by two platform line separators, which are read
		// from the system property so the check matches on any OS.
		assertEquals("Persela Radio One" + eol + eol + "Morning Song", text(dialog, R.id.title_text));
		String status = text(dialog, R.id.shoutcast_text);
		assertTrue(status, status.contains("Listeners: 12 (9 unique)"));
		assertTrue(status, status.contains("Bitrate: 128 kbps"));
	}

	@Test
	public void aPageRecordedAsBadIsNotFetchedAgain() throws Exception {
		// The first fetch gets an offline page and a later fetch would get a valid one. The count
		// staying at 1, with the status text hidden, shows the bad result was kept and reused.
		serve("<html><body>Stream offline</body></html>", "<html><body>12,1,30,100,9,128,Morning Song</body></html>");
		trackInfo().dismiss();
		assertEquals(1, fetches.get());

		AlertDialog dialog = trackInfo();
		assertTrue(dialog.isShowing());
		assertEquals(1, fetches.get());
		assertEquals("Persela Radio One", text(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void aLiveStreamIsNotSetAsASound() {
		// Permission and mounted storage are granted first, so the refusal can only come from the
		// row being a live stream. The empty delivery shows that no sound-setting intent was sent.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		trackMenu(2, 0);
		assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
		assertTrue(Screens.deliver(service).isEmpty());
	}
}
