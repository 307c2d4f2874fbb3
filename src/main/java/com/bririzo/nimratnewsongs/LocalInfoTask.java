package com.bririzo.nimratnewsongs;

// SKELETON: issue 7 fills this in.
class LocalInfoTask extends TrackInfoTask<String> {
	LocalInfoTask(AssetInfoCallback callback) { }

	@Override
	protected Object doInBackground(String... uris) { return null; }
}
