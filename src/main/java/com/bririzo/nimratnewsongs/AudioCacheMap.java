/*
 * Keeps per-key cache state in a HashMap and moves it two ways. It travels as a Parcelable inside
 * intents, and as a binary stream to and from the private file. Setters create entries on demand
 * through item, while getters fall back to the shared empty CacheItem, so a lookup never adds an
 * entry. init must run before getCacheDirPath or getTempPath, because both read the static
 * context.
 */
package com.bririzo.nimratnewsongs;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.bririzo.nimratnewsongs.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A CacheItem per URI; downloads go to the folder "audio" in the app's cache directory. Setters
 * make the item of a URI the map does not hold yet; getters give empty values for it.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	/**
	 * A single shared instance; setters called on it add entries that every holder of EMPTY then
	 * sees.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap();
	/** The app's context, handed over by AudioApplication at start. */
	private static Context context;

	/**
	 * Setters name their parameter fileName and getters name theirs key, but both use the same
	 * keys, the track URIs.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * Only one listener; setListener replaces any earlier one.
	 */
	private StatusListener listener;

	static void init(Context appContext) {
		context = appContext;
	}

	/**
	 * Get-or-create: a new entry starts as NONE, not downloaded, position 0 and an empty path.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key reads as NONE, false, 0 and an empty path instead of null.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirPath() {
		// Only builds the path and creates no folder; context must already be set by init.
		return new File(context.getCacheDir(), "audio").getPath();
	}

	@Override
	public void setPosition(String fileName, int position) {
		item(fileName).position = position;
	}

	/** Sets the status together with the playback position it was reached at. */
	@Override
	public void setStatusAt(String fileName, int position, CacheStatus status) {
		// Position is set first, so a listener told of the status already sees the new position
		// through getItem.
		setPosition(fileName, position);
		setStatus(fileName, status);
	}

	/** The listener hears of a change only, not of a status set again. */
	@Override
	public void setStatus(String fileName, CacheStatus status) {
		CacheItem item = item(fileName);
		if (item.status != status) {
			item.status = status;
			if (listener != null)
				listener.onStatusChanged(fileName, status);
		}
	}

	@Override
	public void setFilePath(String fileName, String path) {
		item(fileName).filePath = path;
	}

	@Override
	public void setDownloaded(String fileName, boolean downloaded) {
		item(fileName).downloaded = downloaded;
	}

	@Override
	public boolean contains(String key) {
		// True for any key a setter has touched, even if all its values are still defaults.
		return items.containsKey(key);
	}

	/** Cached means downloaded; the file itself may since have gone. */
	@Override
	public boolean isCached(String key) {
		return getItem(key).downloaded;
	}

	@Override
	public CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	@Override
	public String getFilePath(String key) {
		return getItem(key).filePath;
	}

	/** The URI percent-encoded, so each URI has its own file name. */
	@Override
	public String getFileName(String uri) {
		return Uri.encode(uri);
	}

	@Override
	public String getTempPath(String uri) {
		// The download target inside the audio folder, named by getFileName.
		return new File(getCacheDirPath(), getFileName(uri)).getPath();
	}

	@Override
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	/** The file form that AudioCacheSaver writes and AudioCacheLoader reads. */
	void write(DataOutputStream out) throws IOException {
		// The count comes first, so read knows how many records follow; each record is key,
		// downloaded, status name, position and path, in that order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			// writeUTF throws on text longer than 65535 encoded bytes and on null, so keys and
			// paths must stay within that.
			out.writeUTF(entry.getKey());
			out.writeBoolean(item.downloaded);
			// Status is stored by name, so renaming or removing a CacheStatus constant makes older
			// files fail in valueOf.
			out.writeUTF(item.status.name());
			out.writeInt(item.position);
			out.writeUTF(item.filePath);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or below gives an empty map; a file that ends early throws EOFException,
		// which is an IOException.
		for (int n = in.readInt(); n > 0; n--) {
			CacheItem item = new CacheItem();
			String key = in.readUTF();
			item.downloaded = in.readBoolean();
			item.status = CacheStatus.valueOf(in.readUTF());
			item.position = in.readInt();
			item.filePath = in.readUTF();
			// If a key appears twice, the later record wins.
			map.items.put(key, item);
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Same record order as write, except that Parcel strings may be null.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			// The boolean goes as 1 or 0 and is read back as "not zero".
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeString(item.status.name());
			out.writeInt(item.position);
			out.writeString(item.filePath);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Must read the fields in exactly the order writeToParcel wrote them.
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = new CacheItem();
				String key = in.readString();
				item.downloaded = in.readInt() != 0;
				item.status = CacheStatus.valueOf(in.readString());
				item.position = in.readInt();
				item.filePath = in.readString();
				map.items.put(key, item);
			}
			return map;
		}

		public AudioCacheMap[] newArray(int size) { return new AudioCacheMap[size]; }
	};
}
