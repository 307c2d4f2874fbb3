/*
 * Handles one intent at a time on IntentService's worker thread. It reads the item and ringtone
 * type, creates a MediaStore row in the matching folder, copies the track's bytes into that row,
 * and only then sets the row as the default and broadcasts success. Any exception anywhere becomes
 * an ERROR broadcast that carries the exception text.
 */
package com.bririzo.nimratnewsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder of external storage,
 * registers it in MediaStore and makes it the default sound of its RingtoneManager type (1, 2 or
 * 4). It broadcasts RINGTONE_SET, or ERROR with the reason in extra.ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Extra keys of the request and action names of the two result broadcasts.
	 */
	static final String AUDIO_ITEM = "com.bririzo.nimratnewsongs.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "com.bririzo.nimratnewsongs.SetRingtoneService.AUDIO_FOLDER";
	static final String RINGTONE_TYPE = "com.bririzo.nimratnewsongs.SetRingtoneService.RINGTONE_TYPE";
	static final String RINGTONE_SET = "com.bririzo.nimratnewsongs.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.bririzo.nimratnewsongs.SetRingtoneService.ERROR";

	public SetRingtoneService() { super("SetRingtoneService"); }

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		// Without the extra the type defaults to a ringtone; any value other than notification or
		// alarm goes to the Ringtones folder.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		try {
			String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// The display name is the last path segment of the item's uri, so a uri ending in
			// tracks/song.mp3 gives song.mp3.
			String name = new File(item.uri).getName();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// For each of the three known types exactly one of these flags is true.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri;
			// From API 29 the row is placed by RELATIVE_PATH; before that the absolute file path
			// goes in DATA and the folder has to exist.
			if (Build.VERSION.SDK_INT >= 29) {
				// MediaStore names the file's place itself from the folder.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(folder);
				// mkdirs returns false when the folder already exists; its result is not needed.
				dir.mkdirs();
				String path = new File(dir, name).getAbsolutePath();
				values.put(MediaStore.MediaColumns.DATA, path);
				// A copy set before is registered anew, as MediaStore keeps one row per path.
				Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
				getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
				uri = getContentResolver().insert(table, values);
			}
			// insert can return null when the provider does not create the row; this becomes an
			// ERROR broadcast.
			if (uri == null)
				throw new IOException("MediaStore did not register " + name);
			// Both streams close after the copy and before the default is set, so the sound is
			// complete by the time it becomes the default.
			try (InputStream in = open(item, intent.getStringExtra(AUDIO_FOLDER)); OutputStream out = getContentResolver().openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			sendBroadcast(new Intent(RINGTONE_SET));
		} catch (Exception e) {
			// Anything thrown, including a NullPointerException from a missing AUDIO_ITEM, is
			// reported through this broadcast instead of ending the worker.
			sendBroadcast(new Intent(ERROR).putExtra("com.bririzo.nimratnewsongs.extra.ERROR_MESSAGE", e.toString()));
		}
	}

	/** An asset under the playlist folder, a file on the device, or a file on a server. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		// Assets are opened relative to the folder extra, so folder songs and uri a.mp3 open
		// songs/a.mp3; an empty or absent folder opens the uri directly.
		if (item.isAsset())
			return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
		// Non-asset uris that start with a slash are local files; anything else is opened as a
		// URL.
		if (item.uri.startsWith("/"))
			return new FileInputStream(item.uri);
		return new URL(item.uri).openStream();
	}
}
