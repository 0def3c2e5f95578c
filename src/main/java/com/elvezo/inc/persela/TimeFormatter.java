package com.elvezo.inc.persela;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, "m:ss".
 */
final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * Rounds down to whole seconds, so 61999 gives "1:01". Minutes are not capped, so 3600000
	 * gives "60:00".
	 */
	static String format(final int millis) {
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
