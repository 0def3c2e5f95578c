package com.elvezo.inc.persela;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service {

	/**
	 * The player's state; a playlist keeps the last one it was played with.
	 */
	public enum State {
		Preparing, Playing, Paused, Stopped
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
