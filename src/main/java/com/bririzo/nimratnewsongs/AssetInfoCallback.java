/*
 * Ends a track info lookup: it fills the info fields of Audio245333 and shows dialog 2. Results
 * arrive from AssetInfoTask, or as null from AssetErrorCallback.
 */
package com.bririzo.nimratnewsongs;

/**
 * Shows the info dialog for a track that is not a live stream. showTrackInfo is not used because
 * it blanks artist, album and year; here they come from the track's metadata, or from the item
 * itself where the metadata has none.
 */
class AssetInfoCallback {
	private final Audio245333 activity;
	private final AudioItem item;

	AssetInfoCallback(Audio245333 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/** found is the metadata read, or null if none could be read. */
	void onMetadata(AudioItem found) {
		if (found == null)
			found = AudioItem.empty();
		// The lookup is over, so the task and item it was running for are reset before the dialog
		// is shown.
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.removeDialog(3);
		activity.trackInfoTitle = either(found.title, item.title);
		activity.trackInfoArtist = either(found.artist, item.artist);
		activity.trackInfoAlbum = either(found.album, item.album);
		activity.trackInfoYear = either(found.year, item.year);
		// Empty because this path serves tracks that are not live streams.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The dialog opens scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	private static String either(String found, String own) {
		// Empty metadata counts as missing: found "" and own "Song" give "Song", and a null own
		// value passes through.
		return found != null && found.length() > 0 ? found : own;
	}
}
