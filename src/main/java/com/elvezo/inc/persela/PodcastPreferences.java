package com.elvezo.inc.persela;

import android.content.Context;

/**
 * The player preferences of the screens. The app has no other player than the stream player.
 */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(final Context context) {
		// The context is not read; the stream player is always returned.
		return PlayerType.STREAM;
	}
}
