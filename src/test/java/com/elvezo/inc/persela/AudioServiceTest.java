/*
 * Drives AudioService directly, with no screen. The MediaPlayer shadow is set so every source is
 * one second long, and the shadow of each new player is kept for the error test. The service is
 * taken from its own binder, and the bundled three-track playlist is built from resource arrays.
 * Actions are sent as start commands, and the results are read from the service's getters and from
 * the state and text values it broadcasts, in order.
 */
package com.elvezo.inc.persela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private Playlist playlist;
	private ShadowMediaPlayer player;

	@Before
	public void bindWithTheBundledTracks() {
		// Each track lasts one second and is prepared at once, as the device's decoder would say.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Holds the shadow of the most recently created MediaPlayer. The stream test uses it to
		// inject an error.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
		AudioService created = Robolectric.buildService(AudioService.class).create().get();
		// The instance is taken through the binder's reference, and assertSame checks that it is
		// the same service that was created.
		service = (AudioService) ((ServiceBinder<?>) created.onBind(null)).serviceReference.get();
		assertSame(created, service);
		playlist = playlist("Audio278978/playlist", R.array.Audio278978_track_files, R.array.Audio278978_track_titles,
				R.array.Audio278978_track_descriptions, R.array.Audio278978_track_types);
		service.setPlaylist(playlist);
	}

	/**
	 * The playlist id must be set on the expander before fromResources() reads the four parallel
	 * arrays of files, titles, descriptions and types.
	 */
	private Playlist playlist(String id, int files, int titles, int descriptions, int types) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.playlistId = id;
		return expander.fromResources(app, files, titles, descriptions, types).build();
	}

	/**
	 * Each action carries a track index and the looper is drained, so prepare and start callbacks
	 * have run before the test checks anything.
	 */
	private void send(String action, int index) {
		service.onStartCommand(new Intent(action, null, app, AudioService.class)
				.putExtra("com.elvezo.inc.persela.extra.TRACK_INDEX", index), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Collects the named string extra from every broadcast whose action matches, in the order
	 * sent, so a test can compare whole state sequences.
	 */
	private List<String> broadcasts(String name, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().equals("com.elvezo.inc.persela.broadcast." + name)) {
				values.add(intent.getStringExtra("com.elvezo.inc.persela.extra." + extra));
			}
		}
		return values;
	}

	private void finishTrack() {
		// 1100 ms is longer than the one-second duration, so the current track reaches its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	@Test
	public void playsPausesResumesAndStopsABundledTrack() {
		// Index 1 is Middle Tone. Playing it broadcasts Preparing, then Playing.
		send(service.getPlayAction(), 1);
		assertEquals(List.of("Preparing", "Playing"), broadcasts("STATE_CHANGED", "STATE"));
		assertEquals(List.of("Middle Tone"), broadcasts("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		assertEquals("Middle Tone", service.getCurrentItem().title);
		assertEquals(1000, service.getDuration());
		assertTrue(service.getCurrentPosition() >= 0);
		assertEquals(AudioService.State.Playing, playlist.state);

		send(service.getPauseAction(), 0);
		assertTrue(service.isPaused());
		send(service.getPlayAction(), 1);
		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), broadcasts("STATE_CHANGED", "STATE"));

		send(service.getStopAction(), 0);
		assertTrue(service.isStopped());
		// Once stopped, the service reports its position as -1.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(AudioService.State.Stopped, playlist.state);
	}

	@Test
	public void skipsAndMovesOnAtTheEndOfATrackAsTheRepeatModeSays() {
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), 0);
		assertEquals("Middle Tone", service.getCurrentItem().title);
		send(service.getPreviousAction(), 0);
		assertEquals("Low Tone", service.getCurrentItem().title);

		// By default the end of Low Tone moves on to Middle Tone. ONE_TRACK replays Middle.
		// ALL_TRACKS wraps from the last track (index 2) to Low. OFF stops after the last track.
		finishTrack();
		assertEquals("Middle Tone", service.getCurrentItem().title);
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		finishTrack();
		assertEquals("Middle Tone", service.getCurrentItem().title);
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		finishTrack();
		assertEquals("Low Tone", service.getCurrentItem().title);
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 2);
		finishTrack();
		assertTrue(service.isStopped());
	}

	@Test
	public void aStreamThatFailsToPrepareEndsInAnErrorAndStops() {
		service.setPlaylist(playlist("Audio278982/playlist", R.array.Audio278982_track_files, R.array.Audio278982_track_titles,
				R.array.Audio278982_track_descriptions, R.array.Audio278982_track_types));
		// The intent has no track index. The service reports streaming as soon as the command is
		// handled, before any prepare callback.
		service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class), 0, 1);
		assertTrue(service.isStreaming());
		// what 1 is MEDIA_ERROR_UNKNOWN and extra -1004 is MEDIA_ERROR_IO. Together they stand for
		// a stream that could not be read. The service must stop and broadcast exactly one error.
		player.invokeErrorListener(1, -1004);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isStopped());
		assertEquals(1, broadcasts("ERROR", "ERROR_MESSAGE").size());
	}
}
