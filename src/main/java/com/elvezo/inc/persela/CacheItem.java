package com.elvezo.inc.persela;

/**
 * The cache's record of one uri: whether its file is ready to play, what is happening to it, how
 * far its download got and where its file is.
 */
public class CacheItem {

	public enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean available;
	public Status status = Status.NONE;
	public int progress;
	/**
	 * The path starts as an empty string, not null.
	 */
	public String path = "";

	/**
	 * The record of a uri the cache does not know.
	 */
	public static CacheItem empty() {
		// A new item on every call, so changing one leaves the others untouched.
		return new CacheItem();
	}
}
