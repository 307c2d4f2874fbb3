/*
 * Player kinds read from preferences by name; STREAM, the only value, is also the default.
 */
package com.bririzo.nimratnewsongs;

enum PlayerType {
	STREAM
}
