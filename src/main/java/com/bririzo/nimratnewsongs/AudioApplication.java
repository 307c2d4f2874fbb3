/*
 * Hands the application context to NetworkUtils and AudioCacheMap at process start, before any
 * activity or service is created.
 */
package com.bririzo.nimratnewsongs;

import android.app.Application;

public class AudioApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		NetworkUtils.init(this);
		AudioCacheMap.init(this);
	}
}
