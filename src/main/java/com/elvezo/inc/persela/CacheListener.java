package com.elvezo.inc.persela;

/**
 * Told when the status of a cached uri changes.
 */
public interface CacheListener {
	/**
	 * AudioCacheMap calls this only when a status actually changes.
	 */
	void onStatusChanged(String uri, CacheItem.Status status);
}
