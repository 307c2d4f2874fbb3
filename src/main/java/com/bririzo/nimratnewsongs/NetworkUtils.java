/*
 * Answers connectivity queries from an application context held statically and set once through
 * init.
 */
package com.bririzo.nimratnewsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has an active network, from the context that AudioApplication hands it at
 * start.
 */
final class NetworkUtils {
	private static Context context;

	static void init(Context appContext) {
		context = appContext;
	}

	static boolean isConnected() {
		// Before init the context is null and the chain short-circuits to false instead of
		// throwing.
		ConnectivityManager manager = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		// No active network gives null info, which also counts as not connected.
		return info != null && info.isConnected();
	}
}
