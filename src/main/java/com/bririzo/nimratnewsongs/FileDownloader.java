package com.bririzo.nimratnewsongs;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: issue 6 fills this in.
public class FileDownloader extends IntentService {
	public FileDownloader() { super("FileDownloader"); }

	@Override
	protected void onHandleIntent(Intent intent) { }
}
