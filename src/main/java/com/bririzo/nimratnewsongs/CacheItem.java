package com.bririzo.nimratnewsongs;

// SKELETON: issue 6 fills this in.
public class CacheItem {
	enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

	boolean downloaded;
	CacheStatus status = CacheStatus.NONE;
	int position;
	String filePath = "";

	private static final CacheItem EMPTY = new CacheItem();

	static CacheItem empty() { return EMPTY; }
}
