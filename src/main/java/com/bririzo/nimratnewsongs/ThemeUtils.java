/*
 * Resolves theme attributes to colours or resource ids, either on a context's theme or on a theme
 * built from a style resource.
 */
package com.bririzo.nimratnewsongs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {

	static int getColor(Context context, int attr) {
		// Falls back to -1, which as a colour is opaque white, when the attribute gives no colour.
		return getColor(context.getTheme(), attr, -1);
	}

	static int getThemeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveAttribute with resolveRefs true follows references; 0 is returned when the
		// attribute does not resolve.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Resources.Theme resolveTheme(Context context, int themeResId) {
		// A fresh theme from the app's resources, so the style applies without touching the
		// context's own theme.
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeResId, true);
		return theme;
	}

	static int getPrimaryTextColor(Resources.Theme theme) {
		return getColor(theme, android.R.attr.textColorPrimary, -1);
	}

	/**
	 * The theme's secondary text colour, or the active colour at half opacity without one.
	 */
	static int getInactiveColor(Resources.Theme theme, int activeColor) {
		// Keeps the active colour's RGB and sets its alpha to 0x80, so 0xFF336699 becomes
		// 0x80336699.
		return getColor(theme, android.R.attr.textColorSecondary, (activeColor & 0x00FFFFFF) | 0x80000000);
	}

	private static int getColor(Resources.Theme theme, int attr, int fallback) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, fallback);
		// Recycled after reading, because a TypedArray must be returned once it is no longer used.
		a.recycle();
		return color;
	}
}
