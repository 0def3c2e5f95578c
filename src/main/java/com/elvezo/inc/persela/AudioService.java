/*
 * Plays a Playlist with one MediaPlayer at a time. Actions arrive through onStartCommand or, once
 * the service is bound, through direct calls. Play, previous and next end in prepareCurrentTrack,
 * which opens the track and prepares it asynchronously, and onPrepared then starts playback. Every
 * state change goes through setState, which mirrors it into the playlist and broadcasts it.
 * onCompletion asks the playlist for the next track or stops.
 */
package com.elvezo.inc.persela;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist: bundled tracks from the assets under the playlist's folder, other tracks and
 * live streams by URL. The screens bind it, hand it their playlist and send it the actions below;
 * it broadcasts each change of state, track, now-playing text and position, and each failure.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State {
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION = "com.elvezo.inc.persela.audio.action.";
	private static final String BROADCAST = "com.elvezo.inc.persela.broadcast.";
	private static final String EXTRA = "com.elvezo.inc.persela.extra.";

	/**
	 * Where the next prepared track starts, in milliseconds.
	 */
	int startPosition;
	private boolean autoPlay;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private State state = State.Stopped;

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		String action = intent != null ? intent.getAction() : null;
		// Every action is ignored until a screen has handed over a playlist.
		if (playlist != null) {
			if (getPlayAction().equals(action)) {
				// Without TRACK_INDEX, PLAY targets the current index, which resumes a paused
				// track.
				play(intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
			} else if (getPauseAction().equals(action)) {
				pause();
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getPreviousAction().equals(action)) {
				// A new track is prepared only when the playlist actually moved.
				if (playlist.previous()) {
					prepareCurrentTrack();
				}
			} else if (getNextAction().equals(action)) {
				if (playlist.next(Playlist.Trigger.MANUAL)) {
					prepareCurrentTrack();
				}
			}
		}
		// If the system kills the service, it is not restarted with these intents.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	String getPlayAction() {
		return ACTION + "PLAY";
	}

	String getPauseAction() {
		return ACTION + "PAUSE";
	}

	String getStopAction() {
		return ACTION + "STOP";
	}

	String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	String getNextAction() {
		return ACTION + "NEXT";
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes the screen's playlist; with auto-play set, its current track starts at once.
	 */
	void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		if (autoPlay && playlist != null) {
			play(playlist.getCurrentIndex());
		}
	}

	void setAutoPlay(final boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	State getState() {
		return state;
	}

	boolean isPlaying() {
		return state == State.Playing;
	}

	boolean isPaused() {
		return state == State.Paused;
	}

	boolean isStopped() {
		return state == State.Stopped;
	}

	/**
	 * True while the current track comes from the network rather than the app's assets.
	 */
	boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	boolean hasCurrentTrack() {
		return currentItem != null && state != State.Stopped;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	String getNowPlayingText() {
		return currentItem != null ? currentItem.title : "";
	}

	/**
	 * Milliseconds into the current track; -1 when no track is prepared.
	 */
	int getCurrentPosition() {
		// Both this getter and getDuration rely on isPrepared, so while Preparing or Stopped they
		// report -1 instead of asking the player.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/**
	 * Length of the current track in milliseconds; -1 when it is not known.
	 */
	int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	void seekTo(final int millis) {
		if (isPrepared()) {
			player.seekTo(millis);
			// Only a prepared track can seek, and the broadcast carries the requested position.
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
		}
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(final Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	Playlist.PlayOrder getPlayOrder() {
		return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
	}

	@Override
	public void onPrepared(final MediaPlayer mediaPlayer) {
		// startPosition is used once and reset, so later tracks start from zero.
		if (startPosition > 0) {
			mediaPlayer.seekTo(startPosition);
			startPosition = 0;
		}
		mediaPlayer.start();
		setState(State.Playing);
	}

	/**
	 * Moves on as the playlist's repeat mode and play order say, or stops at the end.
	 */
	@Override
	public void onCompletion(final MediaPlayer mediaPlayer) {
		// When the playlist has no next track, stop releases the player and ends the service.
		if (playlist.next(Playlist.Trigger.COMPLETION)) {
			prepareCurrentTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
		fail("Unable to play " + currentItem.title + " (" + what + ")");
		// Returning true marks the error as handled, so MediaPlayer does not then call
		// onCompletion and advance the playlist.
		return true;
	}

	/**
	 * Resumes the track at index when it is the paused current track, else starts it.
	 */
	private void play(final int index) {
		// Resuming needs all three: the service is paused, the index is current, and the item
		// there is still the one loaded, since setPlaylist may have swapped in another playlist.
		if (state == State.Paused && playlist.isCurrent(index)
				&& AudioItem.areSame(currentItem, playlist.getItem(index))) {
			player.start();
			setState(State.Playing);
		} else if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
			prepareCurrentTrack();
		}
	}

	private void pause() {
		if (state == State.Playing) {
			player.pause();
			setState(State.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(State.Stopped);
		stopSelf();
	}

	private void prepareCurrentTrack() {
		// The old player is released first, so at most one exists.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				// Bundled uris are relative to the playlist's folder: folder "music" and uri
				// "a.mp3" open "music/a.mp3". With no folder, the uri is used as it is.
				String path = playlist.folder != null && !"".equals(playlist.folder)
						? playlist.folder + "/" + currentItem.uri : currentItem.uri;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// MediaPlayer keeps its own handle after setDataSource, so the descriptor can be
				// closed at once.
				descriptor.close();
			} else {
				player.setDataSource(currentItem.uri);
			}
		} catch (IOException | RuntimeException e) {
			// A track that cannot be opened ends as Stopped with an ERROR broadcast and is never
			// prepared.
			fail("Unable to play " + currentItem.title + ": " + e.getMessage());
			return;
		}
		// Preparing keeps isPrepared false until onPrepared sets Playing.
		setState(State.Preparing);
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		// Returns at once; onPrepared or onError follows.
		player.prepareAsync();
	}

	private boolean isPrepared() {
		return player != null && (state == State.Playing || state == State.Paused);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void fail(final String message) {
		releasePlayer();
		setState(State.Stopped);
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void setState(final State state) {
		this.state = state;
		if (playlist != null) {
			// The playlist's state is kept equal to the service's.
			playlist.state = state;
		}
		// PLAYER_TYPE is always the STREAM ordinal, bundled tracks included.
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
				.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal()));
	}

	private void broadcast(final Intent intent) {
		sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}
}
