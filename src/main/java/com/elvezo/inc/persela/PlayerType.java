package com.elvezo.inc.persela;

/**
 * How the screens play their tracks.
 */
enum PlayerType {
	/**
	 * The only value; PodcastPreferences always returns it.
	 */
	STREAM
}
