package com.bririzo.nimratnewsongs;

// SKELETON: issue 7 fills this in.
class AssetErrorCallback implements Runnable {
	AssetErrorCallback(Audio245333 activity, AudioItem item) { }

	@Override
	public void run() { }
}
