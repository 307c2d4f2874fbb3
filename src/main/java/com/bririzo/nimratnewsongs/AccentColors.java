/*
 * Static colour helpers; a colour's name is its RGB value written as hex text.
 */
package com.bririzo.nimratnewsongs;

import android.content.Context;

/**
 * The theme's accent colour and a short readable name for a colour.
 */
final class AccentColors {

	static int getColor(Context context) {
		return ThemeUtils.getColor(context, R.attr.colorAccent);
	}

	static String getName(Context context, int color) {
		// Masking drops the alpha byte, so 0xFF336699 gives "#336699".
		return String.format("#%06X", color & 0xFFFFFF);
	}
}
