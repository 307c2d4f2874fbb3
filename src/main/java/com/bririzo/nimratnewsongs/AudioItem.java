/*
 * A Parcelable record of a track's text fields, URI and Type, passed between components inside
 * intents. sameTrack compares loosely by normalised URI, while equals compares every field;
 * hashCode uses uri alone. Builder fills only uri, title, description and type.
 */
package com.bririzo.nimratnewsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its type names where the audio lives: an asset of the app, a file on a
 * server, or a live stream.
 */
public class AudioItem implements Parcelable {

	public enum Type {
		ASSET,
		REMOTE_FILE,
		LIVE_STREAM;

		public boolean isLiveStream() { return this == LIVE_STREAM; }
	}

	/**
	 * Returned by empty(); its fields stay null and its type stays ASSET as long as nothing writes
	 * to it.
	 */
	private static final AudioItem EMPTY = new AudioItem();

	public String title, artist, album, year, uri, description;
	/**
	 * ASSET also for Builder items given no type.
	 */
	public Type type = Type.ASSET;

	public AudioItem() { }

	static AudioItem empty() { return EMPTY; }

	/** Assets stay inside the app; files and streams have a URL worth sharing. */
	boolean isShareable() { return !isAsset() && uri != null && uri.length() > 0; }

	/** Only a file on a server can be downloaded into the cache. */
	boolean isCacheable() { return type == Type.REMOTE_FILE; }

	boolean isAsset() { return type == Type.ASSET; }

	/** Trims the URI and drops trailing slashes; null gives empty text. */
	static String normalizeUri(String uri) {
		if (uri == null)
			return "";
		String s = uri.trim();
		while (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	/** Two items are the same track when their normalised URIs match, ignoring case. */
	static boolean sameTrack(AudioItem a, AudioItem b) {
		return a != null && b != null && a.uri != null && b.uri != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		// Every field counts, and uri is compared without the normalising that sameTrack applies.
		return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
				&& ObjectUtils.equal(year, other.year) && ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(description, other.description)
				&& type == other.type;
	}

	@Override
	public int hashCode() {
		// Only uri feeds the hash, so items that differ in other fields share a hash.
		return uri == null ? 0 : uri.hashCode();
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(uri);
		out.writeString(description);
		// Type travels by its name; the write order must match createFromParcel.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.title = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.uri = in.readString();
			item.description = in.readString();
			// valueOf throws on an unknown name, so both sides need the same Type constants.
			item.type = Type.valueOf(in.readString());
			return item;
		}

		public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};

	static class Builder {
		String uri, title, description;
		Type type;

		/**
		 * Builder has no artist, album or year, so those stay null.
		 */
		AudioItem build() {
			AudioItem item = new AudioItem();
			item.uri = uri;
			item.title = title;
			item.description = description;
			// A null type keeps the ASSET default.
			if (type != null)
				item.type = type;
			return item;
		}
	}
}
