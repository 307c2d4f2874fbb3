package com.bririzo.nimratnewsongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad
 * layout empty, so the screen runs without one.
 */
final class AdHelper {

	static void loadAd(Activity activity, LinearLayout layout) { }

	static void refreshAds() { }
}
