/*
 * Keeps an audio download cache keyed by source URI and exposes it both as a bound CacheStore and
 * through intent actions. Store calls go to the `cache` field. Downloads, saves and loads are
 * handed to the FileDownloader, AudioCacheSaver and AudioCacheLoader services. Their reply
 * broadcasts come back through three receivers registered in onCreate, which update the store and
 * re-broadcast under AudioCache actions. One save and one load are tracked at a time by name. A
 * load asked for while that same file is being saved waits in pendingFileName until the saver
 * replies. onDestroy unregisters the receivers, saves the map under the last loaded name, then
 * drops it.
 */
package com.bririzo.nimratnewsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.bririzo.nimratnewsongs.CacheItem.CacheStatus;
import com.bririzo.nimratnewsongs.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

	/**
	 * loadedFileName is the file of the last completed load and is where onDestroy saves;
	 * pendingFileName holds a load that waits for a save of the same file to finish.
	 */
	String loadedFileName = "", pendingFileName = "";
	/**
	 * Names of the save and load in flight; replies carrying any other name are ignored, and a
	 * repeat request for the same name is dropped.
	 */
	private String savingFileName, loadingFileName;
	/**
	 * Replaced by the map a load returns and set to null in onDestroy, which is why every
	 * delegating method checks it for null first.
	 */
	CacheStore cache = new AudioCacheMap();
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private boolean saving, loading;
	/**
	 * Optional extra observer that receives each status change after it has been broadcast.
	 */
	private StatusListener listener;
	private final Handler handler = new Handler();

	@Override
	public final CacheItem getItem(final String key) {
		if (cache != null)
			return cache.getItem(key);
		else
			return CacheItem.empty();
	}

	@Override
	public final String getCacheDirPath() {
		if (cache != null)
			return cache.getCacheDirPath();
		else
			return "";
	}

	@Override
	public final void setPosition(String fileName, int position) {
		if (cache != null)
			cache.setPosition(fileName, position);

	}

	@Override
	public final void setStatusAt(String fileName, int status, CacheStatus value) {
		if (cache != null)
			cache.setStatusAt(fileName, status, value);
	}

	@Override
	public final void setStatus(String fileName, CacheStatus status) {
		if (cache != null)
			cache.setStatus(fileName, status);

	}

	@Override
	public final void setFilePath(final String fileName, final String path) {
		if (cache != null)
			cache.setFilePath(fileName, path);
	}

	@Override
	public final void setDownloaded(final String fileName, boolean downloaded) {
		if (cache != null)
			cache.setDownloaded(fileName, downloaded);

	}

	/**
	 * Returns true when the file is already present or a download was started. Returns false for
	 * an empty URI, a missing store, or no network. With overwrite false and an existing cached
	 * file, nothing is downloaded; the entry is marked READY and ALREADY_IN_CACHE is broadcast
	 * with the path and autoplay flag.
	 */
	public final boolean download(final String fromUri, final boolean overwrite, final boolean shouldPlay) {

		if (cache == null || fromUri == null || fromUri.length() == 0)
			return false;

		if (!overwrite && cache.isCached(fromUri)) {
			final String path = cache.getFilePath(fromUri);
			// A cached entry whose file no longer exists on disk falls through and is downloaded
			// again.
			if (new File(path).exists()) {
				cache.setStatus(fromUri, CacheStatus.READY);

				final Intent i = new Intent();
				i.setAction("com.bririzo.nimratnewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.bririzo.nimratnewsongs.extra.FROM_URI", fromUri);
				i.putExtra("com.bririzo.nimratnewsongs.extra.TO_PATH", path);
				i.putExtra("com.bririzo.nimratnewsongs.extra.AUTOPLAY", shouldPlay);
				sendBroadcast(i);

				return true;
			}
		}

		if (!NetworkUtils.isConnected())
			return false;

		// Marked QUEUED before the downloader starts; its DOWNLOADING and DOWNLOADED replies move
		// the status on.
		cache.setStatus(fromUri, CacheStatus.QUEUED);

		// Creates the cache directory so the downloader can write into it; nothing happens if it
		// already exists.
		new File(cache.getCacheDirPath()).mkdirs();

		String path = cache.getTempPath(fromUri);
		cache.setFilePath(fromUri, path);

		final Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.bririzo.nimratnewsongs.extra.FROM_URI", fromUri);
		intent.putExtra("com.bririzo.nimratnewsongs.extra.TO_PATH", cache.getFilePath(fromUri));
		intent.putExtra("com.bririzo.nimratnewsongs.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.bririzo.nimratnewsongs.extra.AUTOPLAY", shouldPlay);
		intent.putExtra("com.bririzo.nimratnewsongs.extra.OVERWRITE", false);

		ArrayList<String> list = new ArrayList<String>();
		list.add("text/html");
		intent.putStringArrayListExtra("com.bririzo.nimratnewsongs.extra.UNACCEPTABLE_MIME_TYPES", list);
		startService(intent);

		return true;
	}

	/**
	 * Generic error with an empty FILE extra, used when no message is known.
	 */
	final void sendErrorBroadcast() {

		final Intent i = new Intent();
		i.setAction("com.bririzo.nimratnewsongs.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.bririzo.nimratnewsongs.extra.FILE", "");
		sendBroadcast(i);
	}

	final void sendStatusBroadcast(final String fileName, final CacheStatus status) {

		final Intent i = new Intent();
		i.setAction("com.bririzo.nimratnewsongs.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name, so receivers can turn it back with
		// CacheStatus.valueOf.
		i.putExtra("com.bririzo.nimratnewsongs.extra.STATUS", status.name());
		i.putExtra("com.bririzo.nimratnewsongs.extra.FILE", fileName);
		sendBroadcast(i);

	}

	/**
	 * Turns downloader broadcasts into store updates and AudioCache broadcasts. A URI the store
	 * does not contain is ignored, so downloads it never queued leave it unchanged.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			// DOWNLOADING has its own if, ahead of the else-if chain; an action matches at most
			// one branch, so the split changes nothing.
			if ("com.bririzo.nimratnewsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					final String path = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.TO_PATH");
					cache.setStatus(fromUri, CacheStatus.DOWNLOADING);

					final Intent i = new Intent();
					i.setAction("com.bririzo.nimratnewsongs.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.bririzo.nimratnewsongs.extra.FROM_URI", fromUri);
					i.putExtra("com.bririzo.nimratnewsongs.extra.TO_PATH", path);
					sendBroadcast(i);
				}
			}

			if ("com.bririzo.nimratnewsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				final String fromUri = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					final String path = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.TO_PATH");
					cache.setDownloaded(fromUri, true);
					cache.setStatus(fromUri, CacheStatus.DOWNLOADED);

					// The autoplay flag that download() passed to the downloader comes back here
					// and defaults to false when absent.
					boolean play = intent.getBooleanExtra("com.bririzo.nimratnewsongs.extra.AUTOPLAY", false);

					final Intent i = new Intent();
					i.setAction("com.bririzo.nimratnewsongs.AudioCache.broadcast.DOWNLOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.bririzo.nimratnewsongs.extra.FROM_URI", fromUri);
					i.putExtra("com.bririzo.nimratnewsongs.extra.TO_PATH", path);
					i.putExtra("com.bririzo.nimratnewsongs.extra.AUTOPLAY", play);
					sendBroadcast(i);
				}
			} else if ("com.bririzo.nimratnewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {

				final String fromUri = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					// A cancel only updates the status; any listener hears of it through the
					// status-change broadcast.
					cache.setStatus(fromUri, CacheStatus.CANCELLED);
				}
			} else if ("com.bririzo.nimratnewsongs.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					cache.setStatus(fromUri, CacheStatus.ERROR);

					// A non-empty message is forwarded in the FILE extra; otherwise the generic
					// error broadcast is sent.
					String error = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {

						final Intent i = new Intent();
						i.setAction("com.bririzo.nimratnewsongs.AudioCache.broadcast.ERROR");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.bririzo.nimratnewsongs.extra.FILE", error);
						sendBroadcast(i);
					} else {
						sendErrorBroadcast();
					}
				}
			}
		}
	}

	/**
	 * Handles the saver's three outcomes in the same way: re-broadcast, clear the saving state,
	 * then start any load that waited on this save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if ("com.bririzo.nimratnewsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				final String fileName = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {

					final Intent intent1 = new Intent();
					intent1.setAction("com.bririzo.nimratnewsongs.AudioCache.broadcast.SAVED");
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					intent1.putExtra("com.bririzo.nimratnewsongs.extra.FILENAME", fileName);
					sendBroadcast(intent1);

					// The saving state must be cleared before loadCache runs. Otherwise loadCache
					// would see the same file still being saved and park the request again.
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						// loadCache has already cleared this when the names match; this also
						// covers the case where loadCache returned early.
						pendingFileName = "";

					}
				}

			} else if ("com.bririzo.nimratnewsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

				final String fileName = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {

					sendCancelledBroadcast(fileName);

					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";

					}
				}

			} else if ("com.bririzo.nimratnewsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				final String fileName = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {

					sendErrorBroadcast();
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";

					}
				}

			}

		}
	}

	/**
	 * Handles the loader's replies for the file currently loading; only LOADED changes the store.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.bririzo.nimratnewsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.FILENAME");

				if (fileName != null && fileName.equals(loadingFileName)) {
					loadedFileName = fileName;

					// The store is swapped for the loaded map, and every later getter and setter
					// works on it.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.bririzo.nimratnewsongs.extra.AUDIO_CACHE");

					// Clears a pending load of this file, so a later saver reply does not load it
					// again.
					if (fileName.equals(pendingFileName))
						pendingFileName = "";

					// The new map gets the same forwarding listener that onCreate put on the first
					// map.
					cache.setListener(new StatusListener() {

						@Override
						public void onStatusChanged(final String fileName, final CacheStatus status) {

							sendStatusBroadcast(fileName, status);
							if (listener != null) {
								listener.onStatusChanged(fileName, status);
							}

						}
					});

					final Intent i = new Intent();
					i.setAction("com.bririzo.nimratnewsongs.AudioCache.broadcast.LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.bririzo.nimratnewsongs.extra.FILENAME", fileName);
					sendBroadcast(i);

					loading = false;
					loadingFileName = "";

				}

			} else if ("com.bririzo.nimratnewsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				final String fileName = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {

					sendCancelledBroadcast(fileName);
					loading = false;
					loadingFileName = "";

				}
			} else if ("com.bririzo.nimratnewsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				final String fileName = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.FILENAME");

				if (fileName != null && fileName.equals(loadingFileName)) {

					sendErrorBroadcast();
					loading = false;
					loadingFileName = "";

				}

			}

		}
	}

	/**
	 * Does nothing for an empty name, a missing store, or a save of that name already running. The
	 * whole map is sent as a parcelable extra, so the store has to be an AudioCacheMap here.
	 */
	final void saveCache(final String fileName) {
		if (fileName == null || fileName.length() == 0 || cache == null || fileName.equals(savingFileName))
			return;

		final Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra("com.bririzo.nimratnewsongs.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		intent.putExtra("com.bririzo.nimratnewsongs.extra.FILENAME", fileName);
		saving = true;
		savingFileName = fileName;
		startService(intent);
	}

	/**
	 * Example: while "a.dat" is saving, loadCache("a.dat") only records it as pending. When SAVED
	 * for "a.dat" arrives, the saver receiver calls this again and the loader starts.
	 */
	final void loadCache(final String fileName) {
		if (fileName == null || fileName.length() == 0 || cache == null || fileName.equals(loadingFileName))
			return;
		// The file is still being written: the load waits for the saver's reply.
		if (saving && fileName.equals(savingFileName)) {
			pendingFileName = fileName;
			return;
		}

		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.bririzo.nimratnewsongs.extra.FILENAME", fileName);
		loading = true;
		loadingFileName = fileName;
		startService(intent);

		if (fileName.equals(pendingFileName))
			pendingFileName = "";
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get this service instance through LocalBinder.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {

		// Returning true asks Android to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onCreate() {

		// The shared EMPTY map or a null field is replaced with a fresh map, so setters never
		// write into the shared instance.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		cache.setListener(new StatusListener() {

			@Override
			public void onStatusChanged(final String fileName, final CacheStatus status) {

				sendStatusBroadcast(fileName, status);
				if (listener != null) {
					listener.onStatusChanged(fileName, status);
				}

			}
		});

		// Each receiver is registered once; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps
		// out.
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.bririzo.nimratnewsongs.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.bririzo.nimratnewsongs.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.bririzo.nimratnewsongs.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.bririzo.nimratnewsongs.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerReceiver(downloaderReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.bririzo.nimratnewsongs.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.bririzo.nimratnewsongs.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.bririzo.nimratnewsongs.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerReceiver(saverReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				// Save and load tracking start empty, so no earlier request name blocks the first
				// one.
				saving = false;
				savingFileName = "";
			}

		}

		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.bririzo.nimratnewsongs.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.bririzo.nimratnewsongs.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.bririzo.nimratnewsongs.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerReceiver(loaderReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				loading = false;
				loadingFileName = "";
			}
		}

	}

	@Override
	public void onDestroy() {

		// Receivers are removed first so that no saver or loader reply can change state while the
		// service shuts down.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;

			saving = false;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			loading = false;
			loadingFileName = "";
		}

		// Runs after savingFileName is reset, so an earlier save of the same name cannot block it,
		// and before the store is nulled, since saveCache skips a null store. If no load ever
		// finished, the name is empty and nothing is saved.
		saveCache(loadedFileName);

		if (cache != null) {
			cache.setListener((StatusListener) null);
		}
		cache = null;

	}

	/**
	 * Returns false for an empty URI, a missing store, no network, or an entry that is not cached.
	 * Otherwise it returns true, even though the actual deletion finishes later in a
	 * FileDeleteTask.
	 */
	public final boolean deleteCachedFile(final String fromUri) {

		if (cache == null || fromUri == null || fromUri.length() == 0)
			return false;

		if (!NetworkUtils.isConnected())
			return false;

		if (!cache.isCached(fromUri))
			return false;

		final String toPath = cache.getFilePath(fromUri);
		// An entry with no recorded path counts as done and is left unchanged.
		if (toPath == null || toPath.length() == 0)
			return true;

		// When the file is already gone, the entry is reset at once and no DELETED broadcast is
		// sent.
		if (!(new File(toPath).exists())) {
			cache.setDownloaded(fromUri, false);
			cache.setStatus(fromUri, CacheStatus.READY);
			return true;
		}

		new FileDeleteTask(new DeleteCallback() {

			@Override
			public void onDeleteFinished(boolean deleted) {

				if (deleted) {
					// The service's own setters, as the cache may be gone by now.
					setDownloaded(fromUri, false);
					setStatus(fromUri, CacheStatus.READY);
					final Intent i = new Intent();
					i.setAction("com.bririzo.nimratnewsongs.AudioCache.broadcast.DELETED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.bririzo.nimratnewsongs.extra.FROM_URI", fromUri);
					i.putExtra("com.bririzo.nimratnewsongs.extra.TO_PATH", toPath);
					sendBroadcast(i);

				} else {
					// The failure message names the path; the broadcast carries it as
					// ERROR_MESSAGE, with the URI in FILE.
					final String error = getString(R.string.unable_to_delete_file, toPath);
					final Intent i2 = new Intent();
					i2.setAction("com.bririzo.nimratnewsongs.AudioCache.broadcast.ERROR");
					i2.addCategory(Intent.CATEGORY_DEFAULT);
					i2.putExtra("com.bririzo.nimratnewsongs.extra.ERROR_MESSAGE", error);
					i2.putExtra("com.bririzo.nimratnewsongs.extra.FILE", fromUri);
					sendBroadcast(i2);

				}

			}

		}).execute(toPath);

		return true;
	}

	/**
	 * Maps each AudioCache intent action onto the matching method; START only brings the service
	 * up.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flag, final int startId) {

		final String action = intent.getAction();

		if (action.equals("com.bririzo.nimratnewsongs.AudioCache.action.START")) {

			// starting the service needs no further work

		} else if (action.equals("com.bririzo.nimratnewsongs.AudioCache.action.SAVE_CACHE")) {

			String fileName = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
				fileName = "com.bririzo.nimratnewsongs_cache.dat";
			saveCache(fileName);

		} else if (action.equals("com.bririzo.nimratnewsongs.AudioCache.action.LOAD_CACHE")) {

			String fileName = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
				fileName = "com.bririzo.nimratnewsongs_cache.dat";
			loadCache(fileName);

		} else if (action.equals("com.bririzo.nimratnewsongs.AudioCache.action.SET_ITEM")) {

			// setting items through an intent is not handled

		} else if (action.equals("com.bririzo.nimratnewsongs.AudioCache.action.DOWNLOAD")) {

			final String fromUri = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.bririzo.nimratnewsongs.extra.OVERWRITE", false);
			final boolean shouldPlay = intent.getBooleanExtra("com.bririzo.nimratnewsongs.extra.AUTOPLAY", false);

			download(fromUri, overwrite, shouldPlay);

		} else if (action.equals("com.bririzo.nimratnewsongs.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		// START_NOT_STICKY: if Android kills the service, it is not restarted unless new intents
		// are pending.
		return START_NOT_STICKY;
	}

	/**
	 * Reports a cancelled save or load under the file name that was in flight.
	 */
	final void sendCancelledBroadcast(final String fileName) {

		final Intent intent1 = new Intent();
		intent1.setAction("com.bririzo.nimratnewsongs.AudioCache.broadcast.CANCELLED");
		intent1.addCategory(Intent.CATEGORY_DEFAULT);
		intent1.putExtra("com.bririzo.nimratnewsongs.extra.FILENAME", fileName);
		sendBroadcast(intent1);

	}

	@Override
	public final boolean contains(String key) {
		// Read methods return neutral defaults (false, NONE or "") once the store is gone.
		return cache != null ? cache.contains(key) : false;
	}

	@Override
	public final boolean isCached(String key) {
		return cache != null ? cache.isCached(key) : false;
	}

	@Override
	public final CacheStatus getStatus(String key) {
		return cache != null ? cache.getStatus(key) : CacheStatus.NONE;
	}

	@Override
	public final String getFilePath(String key) {
		return cache != null ? cache.getFilePath(key) : "";
	}

	@Override
	public final String getFileName(String uri) {
		return cache != null ? cache.getFileName(uri) : "";
	}

	@Override
	public final String getTempPath(String uri) {
		return cache != null ? cache.getTempPath(uri) : "";
	}

	@Override
	public final void setListener(StatusListener listener) {
		// Only stored here; the forwarding listener installed on the store calls it on each status
		// change.
		this.listener = listener;
	}

}
