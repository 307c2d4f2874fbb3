package com.bririzo.nimratnewsongs;

// SKELETON: issue 7 fills this in.
class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
	int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	String songTitle = "";

	static ShoutcastInfo empty() { return EMPTY; }

	String getSongTitle() { return songTitle; }
}
