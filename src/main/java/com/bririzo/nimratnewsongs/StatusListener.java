/*
 * Callback for a change in the cache status of the named file.
 */
package com.bririzo.nimratnewsongs;

import com.bririzo.nimratnewsongs.CacheItem.CacheStatus;

interface StatusListener {
	void onStatusChanged(String fileName, CacheStatus status);
}
