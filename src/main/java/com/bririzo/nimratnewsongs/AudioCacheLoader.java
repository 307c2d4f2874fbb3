/*
 * Runs on IntentService's worker thread, one intent at a time, so reading the file stays off the
 * main thread. The result returns only through the broadcast, whose action becomes ERROR when
 * reading fails.
 */
package com.bririzo.nimratnewsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the app's file FILENAME and broadcasts LOADED with the AudioCacheMap in AUDIO_CACHE, or
 * ERROR, with FILENAME. A file not written yet loads as an empty cache, so that the service saves
 * it when it ends.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// FILENAME names a file in the app's private files folder, the one that openFileInput and
		// getFileStreamPath resolve.
		final String fileName = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.FILENAME");
		final Intent i = new Intent("com.bririzo.nimratnewsongs.AudioCacheLoader.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.bririzo.nimratnewsongs.extra.FILENAME", fileName);
		if (!getFileStreamPath(fileName).exists()) {
			// An empty map, so the first start gets LOADED rather than ERROR.
			i.putExtra("com.bririzo.nimratnewsongs.extra.AUDIO_CACHE", new AudioCacheMap());
		} else {
			// An unknown status name in the file throws IllegalArgumentException from valueOf.
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
				i.putExtra("com.bririzo.nimratnewsongs.extra.AUDIO_CACHE", AudioCacheMap.read(in));
			} catch (IOException | IllegalArgumentException e) {
				// An ERROR broadcast carries no AUDIO_CACHE, because the extra is put only after
				// read returns; a partly read map is dropped.
				i.setAction("com.bririzo.nimratnewsongs.AudioCacheLoader.broadcast.ERROR");
			}
		}
		sendBroadcast(i);
	}
}
