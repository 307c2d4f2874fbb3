/*
 * Saves the map on IntentService's worker thread, one intent at a time, in the form
 * AudioCacheMap.write defines, so AudioCacheLoader can read it back.
 */
package com.bririzo.nimratnewsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE extra to the app's file FILENAME and broadcasts SAVED, or ERROR, with
 * FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("com.bririzo.nimratnewsongs.extra.AUDIO_CACHE");
		String result = "SAVED";
		// MODE_PRIVATE replaces any existing file; try-with-resources flushes and closes the
		// stream, and a failed close also lands in the catch.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
			cache.write(out);
		} catch (IOException e) {
			result = "ERROR";
		}
		// The action ends in the result, SAVED or ERROR.
		final Intent i = new Intent("com.bririzo.nimratnewsongs.AudioCacheSaver.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.bririzo.nimratnewsongs.extra.FILENAME", fileName);
		sendBroadcast(i);
	}
}
