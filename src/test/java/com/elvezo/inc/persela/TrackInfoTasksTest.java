/*
 * Runs HtmlFetchTask and AssetInfoTask for real and gathers their callbacks in results, idling the
 * main looper until the expected count arrives. A throwaway HttpServer on a free loopback port
 * serves a status page at /7.html, while the stream URLs handed to the task end in /stream/1.
 * Errors are stored as "url code" strings, and the tests expect -1 for a page that cannot be
 * parsed, -3 for an HTTP error and -2 for an unreachable port.
 */
package com.elvezo.inc.persela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

	private HttpServer server;
	/**
	 * Filled by the listeners when the main looper runs their callbacks, and cleared before each
	 * run so counts start from zero.
	 */
	private final List<Object> results = new ArrayList<>();

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves the given status page at /7.html with the given code; returns a stream URL on that server. */
	private String serve(final int code, final String page) throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getAddress() to
		// build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Only /7.html is served, so the fields asserted in the parse test can only come from that
		// page, not from this stream path.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream/1";
	}

	/** Idles the main looper until the task has answered (its background work runs on a real thread). */
	private void awaitResults(final int count) throws InterruptedException {
		// A 10-second deadline keeps a task that never answers from hanging the test; the
		// assertion then fails with the count reached.
		long end = System.currentTimeMillis() + 10000;
		while (results.size() < count && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			// Sleeping gives the worker thread time, and idling runs the callbacks it posted to
			// the main thread.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, results.size());
	}

	/** Runs a fetch and waits for its answers (an error code, then the info; or just the info). */
	private List<Object> fetch(final String streamUrl, final int answers) throws InterruptedException {
		results.clear();
		new HtmlFetchTask(new HtmlFetchTask.Listener() {
			@Override
			public void onError(final String url, final int code) {
				results.add(url + " " + code);
			}

			@Override
			public void onTrackInfoParsed(final TrackInfo info) {
				results.add(info);
			}
		}).execute(streamUrl);
		awaitResults(answers);
		return results;
	}

	@Test
	public void htmlFetchParsesTheStatusPage() throws Exception {
		// The six leading numbers map in order to current, online, peak, max and unique listeners
		// and bitrate; everything after the sixth comma is the title, its own comma included.
		String stream = serve(200, "<html><head></head><body>12,1,40,100,9,128,Persela - Song, Live</body></html>");
		TrackInfo info = (TrackInfo) fetch(stream, 1).get(0);
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.online);
		assertEquals(40, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Persela - Song, Live", info.getSongTitle());
	}

	@Test
	public void htmlFetchReportsBadPagesHttpAndNetworkFailures() throws Exception {
		String notStatus = serve(200, "<html><body>Not a status line</body></html>");
		assertEquals(notStatus + " -1", fetch(notStatus, 2).get(0));
		// assertSame: after -1 the task is expected to deliver the shared TrackInfo.empty()
		// instance itself, not an equal copy.
		assertSame(TrackInfo.empty(), results.get(1));
		// Stopped here because serve() replaces the field, and @After stops only the last server.
		server.stop(0);

		String missing = serve(404, "Not found");
		assertEquals(missing + " -3", fetch(missing, 2).get(0));
		server.stop(0);
		server = null;

		// Binding a socket and closing it leaves a port that nothing listens on, so the connection
		// is refused and -2 is expected.
		ServerSocket socket = new ServerSocket(0);
		String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/stream/1";
		socket.close();
		assertEquals(closed + " -2", fetch(closed, 2).get(0));
		assertSame(TrackInfo.empty(), results.get(1));
	}

	private Object assetInfo(final String asset) throws Exception {
		results.clear();
		AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd(asset);
		// Only track_1 gets metadata registered for its descriptor's range; track_2 has none, so
		// the task is expected to report null for it.
		if (asset.endsWith("track_1.ogg")) {
			// The tags the decoder reads from the bundled file's Vorbis comments.
			DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Persela");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Tones");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2026");
		}
		// null is turned into the string "null" so that it still counts as an answer in
		// awaitResults and can be compared with assertEquals.
		new AssetInfoTask(metadata -> results.add(metadata != null ? metadata : "null")).execute(file);
		awaitResults(1);
		return results.get(0);
	}

	@Test
	public void assetInfoReadsABundledTracksTagsOrNone() throws Exception {
		TrackMetadata metadata = (TrackMetadata) assetInfo("Audio278978/track_1.ogg");
		assertEquals("Persela", metadata.artist);
		assertEquals("Placeholder Tones", metadata.album);
		assertEquals("2026", metadata.year);

		assertEquals("null", assetInfo("Audio278978/track_2.ogg"));
	}
}
