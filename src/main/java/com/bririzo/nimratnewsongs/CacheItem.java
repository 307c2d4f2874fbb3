/*
 * A mutable record that AudioCacheMap creates, fills and stores; its defaults are what a key
 * starts with the first time a setter touches it.
 */
package com.bririzo.nimratnewsongs;

/**
 * What the cache knows of one URI: whether its file is downloaded, its status, the playback
 * position and the file's path.
 */
public class CacheItem {
	enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

	boolean downloaded;
	CacheStatus status = CacheStatus.NONE;
	int position;
	/**
	 * Empty rather than null, which AudioCacheMap.write needs because writeUTF takes no null.
	 */
	String filePath = "";

	private static final CacheItem EMPTY = new CacheItem();

	/** The shared item getters return for a URI the cache does not hold; not to be changed. */
	static CacheItem empty() { return EMPTY; }
}
