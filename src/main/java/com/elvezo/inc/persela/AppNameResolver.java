package com.elvezo.inc.persela;

import android.content.Context;

/**
 * Resolves the app's name, the fallback subject of the share text.
 */
final class AppNameResolver {

	private AppNameResolver() {
	}

	/**
	 * labelRes is 0 when the manifest label is a plain string rather than a resource.
	 */
	static int resolveId(final Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String resolveName(final Context context, final int nameResId) {
		return context.getString(nameResId);
	}
}
