/*
 * Holds the null-safe equality helper that Playlist.isSameAs uses.
 */
package com.bririzo.nimratnewsongs;

final class ObjectUtils {

	/** Null-safe equality: two nulls are equal. */
	static boolean equal(Object a, Object b) {
		// With a non-null a the result follows a.equals, so equal("x", null) is false.
		return a == null ? b == null : a.equals(b);
	}
}
