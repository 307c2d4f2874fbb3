/*
 * Runnable that opens the track info dialog with nothing but the item's own fields, for when the
 * asset cannot be read.
 */
package com.bririzo.nimratnewsongs;

/** Posted when an asset cannot be opened: the info dialog shows what the item itself knows. */
class AssetErrorCallback implements Runnable {
	private final Audio245333 activity;
	private final AudioItem item;

	AssetErrorCallback(Audio245333 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		// With null metadata, onMetadata falls back to the item's value for every field.
		new AssetInfoCallback(activity, item).onMetadata(null);
	}
}
