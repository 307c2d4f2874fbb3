/*
 * Reads a non-asset track's metadata on a background thread and hands the resulting item, or null
 * when reading fails, to the callback once the task completes.
 */
package com.bririzo.nimratnewsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the metadata of a track that is not an asset: a file path or a URL. */
class LocalInfoTask extends TrackInfoTask<String> {
	private final AssetInfoCallback callback;

	LocalInfoTask(AssetInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A path is opened here; a URL is handed to the media framework to fetch.
			if (uris[0].startsWith("/"))
				retriever.setDataSource(uris[0]);
			else
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readMetadata(retriever);
		} catch (RuntimeException e) {
			// Any RuntimeException from setDataSource or reading, such as an
			// IllegalArgumentException for a bad source, gives null instead of failing the task.
			return null;
		} finally {
			// Runs on both paths, so the retriever is released whether or not reading succeeded.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(Object found) {
		// A null result reaches the callback as a null item.
		callback.onMetadata((AudioItem) found);
	}
}
