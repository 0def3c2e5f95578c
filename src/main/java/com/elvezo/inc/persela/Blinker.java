package com.elvezo.inc.persela;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its runnable on the main thread every half second between start() and stop().
 */
final class Blinker {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	Blinker(final Runnable runnable) {
		tick = new Runnable() {
			public final void run() {
				runnable.run();
				// Reschedules itself after each run, so ticks continue until stop removes them.
				handler.postDelayed(this, 500L);
			}
		};
	}

	void start() {
		// Removing first keeps a single tick queued if start is called twice. The first run comes
		// 500 ms after start.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, 500L);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
