package com.bririzo.nimratnewsongs;

import android.content.res.AssetFileDescriptor;

// SKELETON: issue 7 fills this in.
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	AssetInfoTask(AssetInfoCallback callback) { }

	@Override
	protected Object doInBackground(AssetFileDescriptor... fds) { return null; }
}
