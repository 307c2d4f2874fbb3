package com.bririzo.nimratnewsongs;

import android.os.Parcel;
import android.os.Parcelable;

import com.bririzo.nimratnewsongs.CacheItem.CacheStatus;

// SKELETON: issue 6 fills this in.
public class AudioCacheMap implements CacheStore, Parcelable {
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	public CacheItem getItem(String key) { return CacheItem.empty(); }
	public String getCacheDirPath() { return ""; }
	public void setPosition(String fileName, int position) { }
	public void setStatusAt(String fileName, int status, CacheStatus value) { }
	public void setStatus(String fileName, CacheStatus status) { }
	public void setFilePath(String fileName, String path) { }
	public void setDownloaded(String fileName, boolean downloaded) { }
	public boolean contains(String key) { return false; }
	public boolean isCached(String key) { return false; }
	public CacheStatus getStatus(String key) { return CacheStatus.NONE; }
	public String getFilePath(String key) { return ""; }
	public String getFileName(String uri) { return ""; }
	public String getTempPath(String uri) { return ""; }
	public void setListener(StatusListener listener) { }

	public int describeContents() { return 0; }
	public void writeToParcel(Parcel out, int flags) { }
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		public AudioCacheMap createFromParcel(Parcel in) { return new AudioCacheMap(); }
		public AudioCacheMap[] newArray(int size) { return new AudioCacheMap[size]; }
	};
}
