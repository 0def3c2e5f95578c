package com.elvezo.inc.persela;

/**
 * What a playlist manager is doing or last did; kept by name in its shared preferences.
 */
public enum PlaylistStatus {
	/**
	 * Stored by name, so renaming a constant loses the stored status.
	 */
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
