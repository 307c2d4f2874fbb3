package com.bririzo.nimratnewsongs;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: issue 6 fills this in.
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() { super("AudioCacheSaver"); }

	@Override
	protected void onHandleIntent(Intent intent) { }
}
