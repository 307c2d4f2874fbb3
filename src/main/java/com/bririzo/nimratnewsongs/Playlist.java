/*
 * Holds an ordered list of audio items with a current index, moves through it in sequential or
 * shuffled order under a repeat mode, and round-trips it through JSON. PlaylistExpander builds a
 * playlist from resource arrays, starting at index 0 and shuffling when asked. PlaylistFile saves
 * one through write and restores it through load, after which the Playlist(PlaylistFile, Context)
 * constructor copies the loaded fields. next and previous both go through order(), which makes a
 * fresh shuffle whenever the stored order no longer matches the item count.
 */
package com.bririzo.nimratnewsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current index, play order and modes. Its identity is its id and
 * name, which survive expansion and a save and load.
 */
public class Playlist {

	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum ExpandMode { AUTOMATIC }

	/** MANUAL is a user's prev or next; AUTOMATIC is the player's advance at a track's end. */
	enum AdvanceType { MANUAL, AUTOMATIC }

	/**
	 * Identity and display text; only id and name take part in isSameAs, and the expander never
	 * sets folder.
	 */
	String id, title, name, className, fileName, subtitle, description, trackType, folder;
	ExpandMode expandMode = ExpandMode.AUTOMATIC;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	long timestamp;
	/**
	 * -1 means no current track; getItem and getCurrentItem then return null.
	 */
	int currentIndex = -1;
	List<AudioItem> items = new ArrayList<>();
	/**
	 * A permutation of item indices used in SHUFFLE mode; order() replaces it when its size
	 * differs from the item count.
	 */
	List<Integer> shuffleOrder = new ArrayList<>();
	/**
	 * PlaylistAdapter reads this to decide whether the current row is activated.
	 */
	AudioService.PlayState playerState = AudioService.PlayState.Stopped;

	Playlist() { }

	/** The playlist a loaded file holds. */
	Playlist(PlaylistFile file, Context context) {
		// The file must hold a playlist, from load or its constructor, or this throws a
		// NullPointerException; items and shuffleOrder are shared with it, not copied.
		this();
		Playlist p = file.playlist;
		id = p.id; title = p.title; name = p.name; className = p.className; fileName = p.fileName;
		subtitle = p.subtitle; description = p.description; trackType = p.trackType; folder = p.folder;
		expandMode = p.expandMode; shuffleMode = p.shuffleMode; repeatMode = p.repeatMode;
		timestamp = p.timestamp; currentIndex = p.currentIndex; items = p.items; shuffleOrder = p.shuffleOrder;
	}

	static void validate() { }

	/** The bundled setting that says whether the playlist is loaded and expanded by the manager. */
	static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	/**
	 * A null items list counts as empty, so the index helpers below stay in range.
	 */
	int size() { return items == null ? 0 : items.size(); }

	/**
	 * With 3 items, 0 to 2 are valid and -1 or 3 are not.
	 */
	boolean isValidIndex(int index) { return index >= 0 && index < size(); }

	AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

	AudioItem getCurrentItem() { return getItem(currentIndex); }

	int getCurrentIndex() { return currentIndex; }

	void setCurrentIndex(int index) { currentIndex = index; }

	/**
	 * Guarding -1 keeps a playlist with no current track from matching index -1.
	 */
	boolean isCurrentIndex(int index) { return index != -1 && index == currentIndex; }

	String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	boolean isSameAs(Playlist other) {
		// Two playlists match when both ids and both names are equal, nulls counting as equal;
		// titles and items are ignored.
		return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(name, other.name);
	}

	/** A new random play order over the items. */
	void shuffle() {
		// Builds 0..n-1 and permutes it, so 3 items could give [2, 0, 1]; the old list is
		// replaced, not changed in place.
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++)
			order.add(i);
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	/** The play order: the shuffle order in SHUFFLE mode when it covers the items, else 0..n-1. */
	private List<Integer> order() {
		// A stale order, for example after items were added, is replaced by a fresh shuffle, which
		// changes the sequence that follows.
		if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != size()))
			shuffle();
		if (shuffleMode == ShuffleMode.SHUFFLE)
			return shuffleOrder;
		// The sequential order is built anew on each call.
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++)
			order.add(i);
		return order;
	}

	/**
	 * Moves to the next track in play order. The player's automatic advance stays on the track in
	 * ONE_TRACK mode; past the last track ALL_TRACKS wraps round and the others stop. Returns
	 * false, leaving the index, when there is no next track.
	 */
	boolean next(AdvanceType type) {
		if (size() == 0)
			return false;
		// A manual next still moves on in ONE_TRACK mode; only the automatic advance repeats the
		// track.
		if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		List<Integer> order = order();
		// indexOf gives -1 when currentIndex is -1 or absent, so position 0 picks the first track
		// in order. With order [0, 1, 2] and currentIndex 1, position 2 selects index 2; with
		// currentIndex 2, position 3 wraps to 0 under ALL_TRACKS and returns false otherwise.
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/** Moves to the previous track in play order; before the first, ALL_TRACKS wraps round. */
	boolean previous() {
		if (size() == 0)
			return false;
		List<Integer> order = order();
		// With currentIndex -1, position is -2, so previous wraps to the last track under
		// ALL_TRACKS or fails otherwise. With order [2, 0, 1] and currentIndex 0, position 0
		// selects index 2.
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = order.size() - 1;
		}
		currentIndex = order.get(position);
		return true;
	}

	/**
	 * A playlist saved as JSON in an app file, and read back.
	 */
	static class PlaylistFile {
		enum FileState { LOADING, SAVING, DONE, ERROR, CANCELLED }

		/**
		 * Volatile, so a state set on one thread, such as CANCELLED, is seen by a thread that is
		 * loading.
		 */
		volatile FileState state = FileState.DONE;
		/**
		 * The file's modification time, recorded only after a successful parse.
		 */
		long lastModified;
		private Playlist playlist;

		PlaylistFile() { }

		PlaylistFile(Playlist playlist) { this.playlist = playlist; }

		/** A cancelled file is not to be used. */
		boolean isInvalid() { return state == FileState.CANCELLED; }

		void load(Context context, String filename) throws IOException {
			state = FileState.LOADING;
			File file = context.getFileStreamPath(filename);
			// A missing file throws before anything is read, leaving the state at LOADING.
			if (!file.exists())
				throw new FileNotFoundException(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
					bytes.write(buffer, 0, n);
				// Decoded as UTF-8, matching write.
				playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
			} catch (JSONException | RuntimeException e) {
				// Malformed JSON, a missing required key or an enum name that valueOf rejects all
				// become an IOException with state ERROR; an IOException from reading leaves the
				// state at LOADING.
				state = FileState.ERROR;
				throw new IOException("unreadable playlist " + filename, e);
			}
			lastModified = file.lastModified();
			// Only a load still in LOADING becomes DONE, so a CANCELLED state set meanwhile
			// survives.
			if (state == FileState.LOADING)
				state = FileState.DONE;
		}

		void write(DataOutputStream out) throws IOException {
			try {
				// Writes the JSON bytes only; the stream is neither flushed nor closed here, so
				// the caller owns it.
				out.write(toJson(playlist).toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject o = new JSONObject();
			// Enums are stored by name, so renaming a constant makes older files unreadable. A
			// null string is not stored, since put with null removes the key, and string() reads
			// the missing key back as null.
			o.put("id", p.id).put("title", p.title).put("name", p.name).put("className", p.className)
					.put("fileName", p.fileName).put("subtitle", p.subtitle).put("description", p.description)
					.put("trackType", p.trackType).put("folder", p.folder).put("expandMode", p.expandMode.name())
					.put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
					.put("timestamp", p.timestamp).put("currentIndex", p.currentIndex)
					.put("shuffleOrder", new JSONArray(p.shuffleOrder));
			JSONArray items = new JSONArray();
			// Only these seven item fields are saved.
			for (AudioItem item : p.items) {
				items.put(new JSONObject().put("title", item.title).put("artist", item.artist).put("album", item.album)
						.put("year", item.year).put("uri", item.uri).put("description", item.description).put("type", item.type.name()));
			}
			return o.put("items", items);
		}

		private static Playlist fromJson(JSONObject o) throws JSONException {
			Playlist p = new Playlist();
			p.id = string(o, "id"); p.title = string(o, "title"); p.name = string(o, "name");
			p.className = string(o, "className"); p.fileName = string(o, "fileName"); p.subtitle = string(o, "subtitle");
			p.description = string(o, "description"); p.trackType = string(o, "trackType"); p.folder = string(o, "folder");
			// getString throws on a missing mode key, unlike the optional string fields, so these
			// keys are required.
			p.expandMode = ExpandMode.valueOf(o.getString("expandMode"));
			p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
			p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
			p.timestamp = o.getLong("timestamp");
			p.currentIndex = o.getInt("currentIndex");
			JSONArray order = o.getJSONArray("shuffleOrder");
			// The saved shuffle order is restored as is; order() replaces it if its length no
			// longer matches.
			for (int i = 0; i < order.length(); i++)
				p.shuffleOrder.add(order.getInt(i));
			JSONArray items = o.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject j = items.getJSONObject(i);
				AudioItem item = new AudioItem();
				item.title = string(j, "title"); item.artist = string(j, "artist"); item.album = string(j, "album");
				item.year = string(j, "year"); item.uri = string(j, "uri"); item.description = string(j, "description");
				item.type = AudioItem.Type.valueOf(j.getString("type"));
				p.items.add(item);
			}
			return p;
		}

		private static String string(JSONObject o, String key) throws JSONException {
			// isNull is true both for an absent key and for a JSON null.
			return o.isNull(key) ? null : o.getString(key);
		}
	}

	/**
	 * Builds a playlist from its identity, modes and the four parallel resource arrays.
	 */
	static class PlaylistExpander {
		enum ExpanderState { PENDING, RUNNING, IN_PROGRESS, COMPLETE, CANCELLED }

		String id, title, name, className, fileName, subtitle, description, trackType;
		List<AudioItem> items;
		long timestamp;
		/**
		 * Volatile, so a cancel from another thread is seen inside the setResources loop.
		 */
		volatile ExpanderState state = ExpanderState.PENDING;
		ExpandMode expandMode = ExpandMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;

		/**
		 * Leaves every identity field null, so build gives a null id and name unless they are set.
		 */
		PlaylistExpander(Context context) { }

		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Entry j of each array describes one track. Missing arrays or unequal lengths give no
		 * items; a cancel stops the loop.
		 */
		PlaylistExpander setResources(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Marks RUNNING and drops the items of any earlier call before checking the arrays.
			state = ExpanderState.RUNNING;
			items = null;
			// Files of length 3 with titles of length 2 give null items, and build then yields an
			// empty playlist with currentIndex -1.
			if (files != null && titles != null && descriptions != null && types != null && files.length == titles.length
					&& files.length == descriptions.length && files.length == types.length) {
				items = new ArrayList<>(files.length);
				for (int j = 0; j < files.length; j++) {
					// A cancel leaves the tracks built so far in items, the state CANCELLED and
					// the timestamp unchanged.
					if (isCancelled())
						return this;
					AudioItem.Builder builder = new AudioItem.Builder();
					builder.uri = files[j];
					builder.title = titles[j];
					builder.description = descriptions[j];
					// valueOf throws IllegalArgumentException for a type string that names no
					// constant, which leaves the state RUNNING.
					builder.type = AudioItem.Type.valueOf(types[j]);
					items.add(builder.build());
				}
			}
			// Records when expansion finished.
			timestamp = System.currentTimeMillis();
			state = ExpanderState.COMPLETE;
			return this;
		}

		/** The playlist; its id and name stand for each other when only one is set. */
		Playlist build() {
			Playlist p = new Playlist();
			// An id of null and a name of "a" give "a" for both; when both are null they stay
			// null.
			p.id = id != null ? id : name;
			p.name = name != null ? name : id;
			p.title = title; p.className = className; p.fileName = fileName; p.subtitle = subtitle;
			p.description = description; p.trackType = trackType; p.expandMode = expandMode;
			p.shuffleMode = shuffleMode; p.repeatMode = repeatMode; p.timestamp = timestamp;
			// Copied, so later changes to the expander's list do not reach the playlist.
			if (items != null)
				p.items = new ArrayList<>(items);
			// Starts at the first item, or at -1 when there are none.
			p.currentIndex = p.size() > 0 ? 0 : -1;
			// Shuffling leaves currentIndex at 0, so play begins at item 0 and next then follows
			// the shuffled order from wherever 0 falls in it.
			if (shuffleMode == ShuffleMode.SHUFFLE)
				p.shuffle();
			return p;
		}

		void cancel() { state = ExpanderState.CANCELLED; }

		boolean isCancelled() { return state == ExpanderState.CANCELLED; }
	}
}
