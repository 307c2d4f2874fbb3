/*
 * Loads, expands and saves a Playlist in app-private storage, handling one request at a time on
 * the IntentService worker thread and reporting each outcome by broadcast. onHandleIntent
 * dispatches LOAD to loadPlaylist and SAVE to savePlaylist. EXPAND builds a new playlist from
 * string-array resources and can then chain into savePlaylist. Each state change goes through
 * setStatus, which also persists it so the static getStatus, isLoading and isSaving helpers work
 * from any context. A CANCEL intent is caught in onStartCommand on the main thread as it arrives,
 * so it can flag the file or expander that is currently in use.
 */
package com.bririzo.nimratnewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio245333_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives the service instance. LOAD and EXPAND replace it on success, while
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because the worker thread writes them and onStartCommand and
	 * onDestroy read them on the main thread. broadcastError reads status for its STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance
	 * reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced at each load or save, so a cancel can mark the current file CANCELLED.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio245333_PlaylistManager() {
		super("Audio245333_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a Playlist only when the file loads, is valid, is not in ERROR and is no older than
	 * maxAgeMs. Otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING. For an
	 * invalid or ERROR file the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is read before the load, so the measured age excludes time spent
				// reading.
				long now = System.currentTimeMillis();
				Audio245333_PlaylistManager.this.playlistFile.load(Audio245333_PlaylistManager.this, filename);
				// An invalid file yields null here, and onHandleIntent then reports it as a
				// cancelled load.
				if (Audio245333_PlaylistManager.this.playlistFile.isInvalid() || Audio245333_PlaylistManager.this.playlistFile.state == Playlist.PlaylistFile.FileState.ERROR) {
					playlist = null;
				} else {
					long ageMs = now - Audio245333_PlaylistManager.this.playlistFile.lastModified;
					// maxAgeMs <= 0 turns off the age check. A negative age (timestamp in the
					// future) also counts as stale. With the default of a day, a file 25 h old is
					// STALE and yields null.
					if (maxAgeMs > 0L && (ageMs < 0L || ageMs > maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(Audio245333_PlaylistManager.this.playlistFile, Audio245333_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted value, so it answers even when no service instance exists. It returns
	 * UNKNOWN if nothing was ever stored, and valueOf throws IllegalArgumentException for a stored
	 * name that is not a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.bririzo.nimratnewsongs.Audio245333.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	static void setCurrentPlaylist(Playlist _currentPlaylist) {
		currentPlaylist = _currentPlaylist;
	}
	
	/**
	 * Writes the playlist to a private file of this name, replacing any earlier content. A null
	 * playlist or a null or empty filename only reports ERROR_SAVING. A failure to open, write,
	 * flush or close ends in ERROR_SAVING plus an ERROR broadcast, and success ends in SAVED plus
	 * a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.state = Playlist.PlaylistFile.FileState.SAVING;
					DataOutputStream dataOutputStream = null;
					try {
						dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						playlistFile.write(dataOutputStream);
						playlistFile.state = Playlist.PlaylistFile.FileState.DONE;
					} catch (IOException e) {
						// Marks the file ERROR, then rethrows so the outer catch sets the status
						// and broadcasts.
						playlistFile.state = Playlist.PlaylistFile.FileState.ERROR;
						throw e;
					} finally {
						// The nested try makes close run even if flush throws. An exception from
						// either still reaches the outer catch, so the save is reported as failed
						// even when the state is already DONE.
						if (dataOutputStream != null) {
							try {
								dataOutputStream.flush();
							} finally {
								dataOutputStream.close();
							}
						}
					}
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.bririzo.nimratnewsongs.Audio245333.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Uses commit rather than apply, so the stored status is visible to getStatus as soon as this
	 * returns. Every caller runs on the worker thread, so the blocking write does not stall the
	 * main thread.
	 */
	private void setStatus(PlaylistStatus _status) {
		status = _status;
		SharedPreferences preferences = getSharedPreferences("com.bririzo.nimratnewsongs.Audio245333.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", _status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The receiver learns the cause only from the STATUS extra, so callers must call setStatus
	 * before this. The filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.bririzo.nimratnewsongs.Audio245333.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlist_id != null) {
			broadcastIntent.putExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so during an expand both
	 * helpers return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A file is not flagged while status is SAVING, so a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.FileState.LOADING || playlistFile.state == Playlist.PlaylistFile.FileState.SAVING)) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING || expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING)) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.bririzo.nimratnewsongs.Audio245333.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.FILENAME");
				// Default maximum age is a day.
				final long maxAgeMillis = intent.getLongExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancel that lands during the load is
					// reported as CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (playlistFile != null && playlistFile.isInvalid()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.bririzo.nimratnewsongs.Audio245333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.bririzo.nimratnewsongs.Audio245333.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist changes only on a successful load, and status stays
						// FRESH.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.bririzo.nimratnewsongs.Audio245333.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot so that a concurrent setCurrentPlaylist cannot change the
				// playlist mid-expand.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlist_id = playlist.id;
					// Each of the four ids must name a string-array resource. Each id reads as 0
					// when its extra is absent.
					final int files_res_id = intent.getIntExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_res_id = intent.getIntExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions_res_id = intent.getIntExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int track_types_res_id = intent.getIntExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, and savePlaylist later rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this intent reached the worker ends the expand
					// without building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(files_res_id);
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descriptions = resources.getStringArray(descriptions_res_id);
								String[] track_types = resources.getStringArray(track_types_res_id);
								expander.fileName = playlist.fileName;
								expander.subtitle = playlist.subtitle;
								expander.description = playlist.description;
								expander.trackType = playlist.trackType;
								// The expander copies the base playlist's fields, and build
								// combines them with the four resource arrays.
								expandedPlaylist = expander.setResources(files, titles, descriptions, track_types).build();
							}
						}
					}
					// Cancellation wins over a null result, and a null result wins over success.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.bririzo.nimratnewsongs.Audio245333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// reading it get the expanded one. A chained save then moves status
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					// With no current playlist, the ERROR broadcast carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.bririzo.nimratnewsongs.Audio245333.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename, savePlaylist turns the status into
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.FILENAME"));
			} else if ("com.bririzo.nimratnewsongs.Audio245333.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.bririzo.nimratnewsongs.Audio245333.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
