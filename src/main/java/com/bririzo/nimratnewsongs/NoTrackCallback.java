package com.bririzo.nimratnewsongs;

// SKELETON: issue 7 fills this in.
class NoTrackCallback implements Runnable {
	NoTrackCallback(Audio245333 activity) { }

	@Override
	public void run() { }
}
