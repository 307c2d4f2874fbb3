package com.bririzo.nimratnewsongs;

// SKELETON: issue 4 fills this in.
class AudioFocusHelper {
	boolean requestFocus(int streamType) { return true; }
}
