package com.elvezo.inc.persela;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad, and the screens'
 * ad container stays empty.
 */
final class AdManager {

	private AdManager() {
	}

	static void setUp(final Activity activity, final LinearLayout adContainer) {
	}

	static void refresh() {
	}
}
