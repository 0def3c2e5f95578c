/*
 * Exercises AudioCacheService against a local HTTP server on a free port. Commands go straight to
 * onStartCommand. Each service it starts is re-created through a Parcel by passOn(), which runs it
 * as FileDownloader, AudioCacheSaver or AudioCacheLoader according to its component. Because
 * downloads run on other threads, await() polls a condition while draining the main looper. The
 * tests cover downloading, the answer for a file already cached, deleting (also after the service
 * is destroyed), refusing HTML, cancelling a download mid-stream, and switching caches.
 */
package com.elvezo.inc.persela;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * The response body. On "/slow" paths it is written twice with a wait on `release` between,
	 * which holds that download open in DOWNLOADING.
	 */
	private static final byte[] SONG = "ID3 a short song".getBytes();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * tearDown() counts this down too, so a handler blocked on a slow path finishes before the
	 * server stops.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private AudioCacheService service;
	private ServiceController<FileDownloader> downloader;
	private int startId;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the OS choose a free port, and url() reads back the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Paths ending in .html are answered as text/html and everything else as audio/mpeg.
			// The refusal test relies on this content type.
			boolean html = exchange.getRequestURI().getPath().endsWith(".html");
			exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of 0 makes HttpServer use chunked encoding, so the client gets no
			// Content-Length and the slow path can pause halfway.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(SONG);
				if (exchange.getRequestURI().getPath().startsWith("/slow")) {
					out.flush();
					release.await();
					out.write(SONG);
				}
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		server.start();
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		downloader = Robolectric.buildService(FileDownloader.class).create();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void send(String action, String uri) {
		Intent intent = new Intent("com.elvezo.inc.persela.AudioCache.action." + action);
		intent.putExtra("com.elvezo.inc.persela.extra.FROM_URI", uri).putExtra("com.elvezo.inc.persela.extra.AUTOPLAY", true);
		// startId goes up with every command, including those passed on to the downloader, so no
		// two starts share an id.
		service.onStartCommand(intent, 0, ++startId);
	}

	/** Hands the next intent the service started, through a parcel as between processes, to its service. */
	private void passOn() {
		// Writing the intent to a parcel and reading it back makes the extras travel as they would
		// between processes. The app's class loader is set so that parcelable extras can be read
		// back.
		Intent started = shadowOf(app).getNextStartedService();
		Parcel parcel = Parcel.obtain();
		started.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(parcel);
		intent.setExtrasClassLoader(getClass().getClassLoader());
		parcel.recycle();
		// Routes the intent by component name. Anything that is not the downloader or the saver is
		// run as the loader.
		String name = intent.getComponent().getClassName();
		if (name.equals(FileDownloader.class.getName())) {
			downloader.withIntent(intent).startCommand(0, ++startId);
		} else if (name.equals(AudioCacheSaver.class.getName())) {
			Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
		} else {
			Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
		}
		// Drains the main looper so that results the service posts there are handled before the
		// test checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 tries, 10 ms apart, is about 5 s. After that the final assertTrue fails the
		// test.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Returns the most recent broadcast. It throws if nothing has been broadcast yet.
	 */
	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private boolean broadcast(String action) {
		return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().equals("com.elvezo.inc.persela.AudioCache.broadcast." + action));
	}

	@Test
	public void downloadsAnswersAlreadyInCacheAndDeletes() throws Exception {
		String uri = url("/song.mp3");
		send("DOWNLOAD", uri);
		passOn();
		await(() -> service.getStatus(uri) == CacheItem.Status.DOWNLOADED);
		File file = new File(service.getFilePath(uri));
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		assertTrue(service.getItem(uri).available);
		assertEquals("com.elvezo.inc.persela.AudioCache.broadcast.DOWNLOADED", lastBroadcast().getAction());
		assertTrue(lastBroadcast().getBooleanExtra("com.elvezo.inc.persela.extra.AUTOPLAY", false));

		// A second request for a cached uri is answered at once with ALREADY_IN_CACHE, and no
		// downloader is started.
		send("DOWNLOAD", uri);
		assertEquals("com.elvezo.inc.persela.AudioCache.broadcast.ALREADY_IN_CACHE", lastBroadcast().getAction());
		assertNull(shadowOf(app).getNextStartedService());

		send("DELETE", uri);
		await(() -> broadcast("DELETED"));
		assertFalse(file.exists());
		assertFalse(service.getItem(uri).available);
	}

	@Test
	public void aDeleteThatEndsAfterTheServiceIsDestroyedIsStillReported() throws Exception {
		String uri = url("/song.mp3");
		send("DOWNLOAD", uri);
		passOn();
		await(() -> service.getStatus(uri) == CacheItem.Status.DOWNLOADED);
		File file = new File(service.getFilePath(uri));

		// The delete is sent and the service is destroyed before the delete can finish. The
		// DELETED broadcast must still arrive and the file must still be gone.
		send("DELETE", uri);
		service.onDestroy();
		await(() -> broadcast("DELETED"));
		assertFalse(file.exists());
	}

	@Test
	public void refusesHtmlAndCancelsARunningDownload() throws Exception {
		String page = url("/page.html");
		send("DOWNLOAD", page);
		passOn();
		// The HTML answer ends in ERROR and leaves no file behind.
		await(() -> service.getStatus(page) == CacheItem.Status.ERROR);
		assertFalse(new File(service.getFilePath(page)).exists());

		String slow = url("/slow.mp3");
		send("DOWNLOAD", slow);
		passOn();
		// The slow download stays in DOWNLOADING while its server thread waits. The cancel starts
		// one more service, which passOn() delivers. Releasing the server then lets the stream
		// end, and the item must become CANCELLED with no file left.
		await(() -> service.getStatus(slow) == CacheItem.Status.DOWNLOADING);
		service.cancelDownload(slow);
		passOn();
		release.countDown();
		await(() -> service.getStatus(slow) == CacheItem.Status.CANCELLED);
		assertFalse(new File(service.getFilePath(slow)).exists());
	}

	@Test
	public void selectCacheSavesTheLoadedFileAndLoadsTheNext() {
		String uri = url("/song.mp3");
		// Selecting "a" starts one service, and the uri is then marked available in it.
		service.selectCache("a");
		passOn();
		service.setAvailable(uri, true);

		// Switching to "b" starts two services, which per the test name save "a" and load "b". The
		// uri is then unknown.
		service.selectCache("b");
		passOn();
		passOn();
		assertFalse(service.contains(uri));

		// Switching back to "a" brings the uri back with available still true, so the flag
		// survived the switch.
		service.selectCache("a");
		passOn();
		passOn();
		assertTrue(service.getItem(uri).available);
	}
}
