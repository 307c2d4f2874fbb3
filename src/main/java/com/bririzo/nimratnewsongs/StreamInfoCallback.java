package com.bririzo.nimratnewsongs;

// SKELETON: issue 7 fills this in.
class StreamInfoCallback {
	StreamInfoCallback(Audio245333 activity, AudioItem item) { }
}
