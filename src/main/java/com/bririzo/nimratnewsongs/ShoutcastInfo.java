/*
 * Parses a stream server's comma-separated statistics into listener counts, bitrate and song
 * title.
 */
package com.bririzo.nimratnewsongs;

/**
 * A Shoutcast server's statistics from its /7.html page. empty() is the shared instance that
 * stands for "no stream data" and is compared by identity.
 */
class ShoutcastInfo {
	/**
	 * The shared no-data value, with zero counts and an empty title; callers compare against it by
	 * identity, so its fields must stay unchanged.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
	int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	String songTitle = "";

	static ShoutcastInfo empty() { return EMPTY; }

	String getSongTitle() { return songTitle; }

	/**
	 * The page body without its tags is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
	 * UNIQUELISTENERS,BITRATE,SONGTITLE; the title may hold commas. Null if it is not that.
	 */
	static ShoutcastInfo parse(String html) {
		// Strips tags, trims, and splits into at most seven fields, so commas inside the title
		// stay in the last field. A body of 12,1,40,100,9,128,A, B gives 12 current listeners,
		// status 1 and the title "A, B".
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than seven fields gives null.
		if (fields.length < 7)
			return null;
		try {
			ShoutcastInfo info = new ShoutcastInfo();
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			// The title is kept untrimmed.
			info.songTitle = fields[6];
			return info;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
