package com.bririzo.nimratnewsongs;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: issue 6 fills this in.
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() { super("AudioCacheLoader"); }

	@Override
	protected void onHandleIntent(Intent intent) { }
}
