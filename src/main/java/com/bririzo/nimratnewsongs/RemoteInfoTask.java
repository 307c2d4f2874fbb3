package com.bririzo.nimratnewsongs;

// SKELETON: issue 7 fills this in.
class RemoteInfoTask extends TrackInfoTask<String> {
	RemoteInfoTask(StreamInfoCallback callback) { }

	@Override
	protected Object doInBackground(String... uris) { return null; }
}
