/*
 * Turns milliseconds into clock text, with negatives counted as zero: 65000 gives 1:05 and 3725000
 * gives 1:02:05.
 */
package com.bririzo.nimratnewsongs;

/**
 * Formats milliseconds as m:ss, or h:mm:ss from an hour on.
 */
final class TimeFormatter {

	static String format(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		if (seconds >= 3600)
			return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
