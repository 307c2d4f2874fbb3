/*
 * Reads the player type from the default shared preferences.
 */
package com.bririzo.nimratnewsongs;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

	/** The player type stored in the default preferences, STREAM when none is. */
	static PlayerType getPlayerType(Context context) {
		// The stored string goes through valueOf, so a name that matches no PlayerType throws
		// IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
