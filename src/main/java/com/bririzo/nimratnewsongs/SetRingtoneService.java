package com.bririzo.nimratnewsongs;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: issue 7 fills this in.
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() { super("SetRingtoneService"); }

	@Override
	protected void onHandleIntent(Intent intent) { }
}
