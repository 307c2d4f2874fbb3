/*
 * Receives a RemoteInfoTask result on the main thread and passes it, or the empty statistics on
 * failure, to the activity.
 */
package com.bririzo.nimratnewsongs;

/**
 * Hands a live stream's statistics to the screen. A stream without readable statistics is
 * recorded as the screen's lastBadHtml, so it is not asked again, and shows without stream data.
 */
class StreamInfoCallback {
	private final Audio245333 activity;
	private final AudioItem item;

	StreamInfoCallback(Audio245333 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	void onStreamInfo(ShoutcastInfo info) {
		if (info == null) {
			activity.lastBadHtml = item.uri;
			// Replacing null with the shared empty instance means showTrackInfo never receives
			// null.
			info = ShoutcastInfo.empty();
		}
		activity.showTrackInfo(item, info);
	}
}
