package com.bririzo.nimratnewsongs;

// SKELETON: issue 7 fills this in.
class AssetInfoCallback {
	AssetInfoCallback(Audio245333 activity, AudioItem item) { }
}
