/*
 * The contract AudioCacheMap implements; parameters named fileName take the same keys as those
 * named key.
 */
package com.bririzo.nimratnewsongs;

import com.bririzo.nimratnewsongs.CacheItem.CacheStatus;

/**
 * The audio cache: a CacheItem per URI, with the downloaded file's path in the cache folder.
 */
interface CacheStore {
	CacheItem getItem(String key);

	String getCacheDirPath();

	void setPosition(String fileName, int position);

	/**
	 * The int is the playback position and the CacheStatus is the new status, as AudioCacheMap's
	 * parameter names show.
	 */
	void setStatusAt(String fileName, int status, CacheStatus value);

	void setStatus(String fileName, CacheStatus status);

	void setFilePath(String fileName, String path);

	void setDownloaded(String fileName, boolean downloaded);

	boolean contains(String key);

	boolean isCached(String key);

	CacheStatus getStatus(String key);

	String getFilePath(String key);

	String getFileName(String uri);

	String getTempPath(String uri);

	/**
	 * A single listener hears of status changes.
	 */
	void setListener(StatusListener listener);
}
