package com.elvezo.inc.persela;

/**
 * A cache of downloaded audio files: a record per uri (CacheItem) and the folder the files live in.
 */
public interface AudioCacheStore {

	CacheItem getItem(String uri);

	String getCacheFolder();

	void setListener(CacheListener listener);

	void setProgress(String uri, int progress);

	/**
	 * Sets progress and status in one call.
	 */
	void setState(String uri, int progress, CacheItem.Status status);

	void setStatus(String uri, CacheItem.Status status);

	void setFilePath(String uri, String path);

	void setAvailable(String uri, boolean available);

	/**
	 * Whether the store holds a record for the uri at all; isInCache asks whether its file is
	 * ready.
	 */
	boolean contains(String uri);

	/**
	 * Whether the uri's file has been downloaded and not deleted since.
	 */
	boolean isInCache(String uri);

	CacheItem.Status getStatus(String uri);

	String getFilePath(String uri);

	/**
	 * The name of the uri's file in the cache folder.
	 */
	String getLocalName(String uri);

	/**
	 * The full path for the uri's file: the cache folder plus getLocalName.
	 */
	String createFilePath(String uri);
}
