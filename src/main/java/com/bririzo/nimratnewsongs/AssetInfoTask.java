/*
 * Runs MediaMetadataRetriever over an asset's part of its file on a background thread. The result,
 * or null on failure, goes to an AssetInfoCallback on the main thread.
 */
package com.bririzo.nimratnewsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset's metadata from its open AssetFileDescriptor, which it closes. */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	private final AssetInfoCallback callback;

	AssetInfoTask(AssetInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... fds) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length select the asset's bytes within the larger file behind the
			// descriptor.
			retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
			return readMetadata(retriever);
		} catch (RuntimeException e) {
			// A source the retriever cannot read throws a RuntimeException; null then makes the
			// callback use the item's own fields.
			return null;
		} finally {
			// Runs on success and on failure, so the retriever and the descriptor are freed either
			// way; a failed close is ignored.
			release(retriever);
			try {
				fds[0].close();
			} catch (IOException e) { }
		}
	}

	@Override
	protected void onPostExecute(Object found) {
		// The cast needs doInBackground's result to be an AudioItem or null.
		callback.onMetadata((AudioItem) found);
	}
}
