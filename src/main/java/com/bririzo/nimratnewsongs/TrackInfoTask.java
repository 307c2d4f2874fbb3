/*
 * Base for track-info lookups that run off the main thread, with two helpers for a
 * MediaMetadataRetriever: one copies four tags into an AudioItem, and the other releases the
 * retriever.
 */
package com.bririzo.nimratnewsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background lookup behind the track-info spinner. The screen keeps it so that cancelling the
 * spinner can cancel it; a cancelled task never reaches its callback.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

	/** Title, artist, album and year of the retriever's data source, in an AudioItem. */
	static AudioItem readMetadata(MediaMetadataRetriever retriever) {
		// Each field holds what extractMetadata returns, which is null where the source lacks that
		// tag.
		AudioItem found = new AudioItem();
		found.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		found.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		found.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		found.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return found;
	}

	static void release(MediaMetadataRetriever retriever) {
		// Any exception from release is dropped, so a cleanup path that calls this goes on.
		try {
			retriever.release();
		} catch (Exception e) { }
	}
}
