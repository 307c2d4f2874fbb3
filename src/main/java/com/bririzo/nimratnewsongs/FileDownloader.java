/*
 * Runs downloads on IntentService's single worker thread, so requests wait in a queue.
 * onStartCommand runs on the main thread and turns a CANCEL for the URI in progress into the
 * cancelled flag, which the copy loop checks before each read. onHandleIntent checks OVERWRITE and
 * whether the file exists, then calls download. It deletes the file on a cancel or an error and
 * sends one final broadcast. download returns an error text, or null.
 */
package com.bririzo.nimratnewsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one intent at a time, and broadcasts DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI, TO_PATH and AUTOPLAY. Without OVERWRITE
 * a file already at TO_PATH counts as downloaded. A cancelled or failed download leaves no file.
 */
public class FileDownloader extends IntentService {
	/**
	 * Sent with FROM_URI; it affects only a download of that same URI that is already running.
	 */
	static final String ACTION_CANCEL = "com.bririzo.nimratnewsongs.FileDownloader.action.CANCEL";

	/** Written on the worker thread, read by onStartCommand on the main thread. */
	private volatile String downloadingUri;
	/**
	 * Set true from the main thread by CANCEL; reset to false for each new download.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL must be handled here, on the main thread: in onHandleIntent it would wait behind
		// the download it cancels. The super call still queues it, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.FROM_URI");
			// A CANCEL for a queued URI or a different URI is ignored, and the queued request
			// still runs later.
			if (fromUri != null && fromUri.equals(downloadingUri))
				cancelled = true;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The CANCEL queued by super reaches this point after the download it targeted and is
		// skipped here.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;
		final String fromUri = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.FROM_URI");
		final File file = new File(intent.getStringExtra("com.bririzo.nimratnewsongs.extra.TO_PATH"));
		// Reset before downloadingUri is set, so a cancel meant for an earlier download cannot
		// carry over.
		cancelled = false;
		downloadingUri = fromUri;
		// DOWNLOADING goes out even when an existing file means no transfer happens.
		broadcast("DOWNLOADING", intent, null);

		String error = null;
		if (intent.getBooleanExtra("com.bririzo.nimratnewsongs.extra.OVERWRITE", false) || !file.exists()) {
			try {
				error = download(intent, fromUri, file);
			} catch (IOException e) {
				// Connection and stream failures become ERROR with the exception's text.
				error = getString(R.string.download_failed, fromUri, e.toString());
			}
		}
		// Cleared before the final broadcast, so a late CANCEL no longer matches.
		downloadingUri = null;
		// Removes a partial file; with OVERWRITE, a file that was already there is removed as
		// well.
		if (cancelled || error != null)
			file.delete();
		// A cancel takes precedence: a cancel during a read that then fails reports CANCELLED.
		broadcast(cancelled ? "CANCELLED" : error != null ? "ERROR" : "DOWNLOADED", intent, error);
	}

	/**
	 * Returns why the server's answer was refused (an HTTP error or an unacceptable MIME type), or
	 * null once the body is written or the download was cancelled.
	 */
	private String download(Intent intent, String fromUri, File file) throws IOException {
		// openConnection does not connect; getResponseCode below sends the request.
		final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			final String accept = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			final int code = connection.getResponseCode();
			// Any status but 200 is an error, even another 2xx such as 206.
			if (code != HttpURLConnection.HTTP_OK)
				return getString(R.string.download_http_error, code, connection.getResponseMessage());

			// The type is compared without its parameters (such as "; charset=utf-8") and case.
			final String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
			final ArrayList<String> refused = intent.getStringArrayListExtra("com.bririzo.nimratnewsongs.extra.UNACCEPTABLE_MIME_TYPES");
			if (refused != null)
				for (String s : refused)
					if (s.equalsIgnoreCase(type))
						return getString(R.string.download_refused_type, type);

			// FileOutputStream creates or truncates the file; both streams close even when a read
			// fails.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				// cancelled is checked before each read, so a cancel stops the copy once the read
				// in progress returns.
				for (int n; !cancelled && (n = in.read(buffer)) != -1; )
					out.write(buffer, 0, n);
			}
			// Also null after a cancel; onHandleIntent tells the two apart by cancelled.
			return null;
		} finally {
			// Runs on every return and on every exception.
			connection.disconnect();
		}
	}

	private void broadcast(String name, Intent request, String error) {
		final Intent i = new Intent("com.bririzo.nimratnewsongs.FileDownloader.broadcast." + name);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Copied from the request, so receivers can match each broadcast to the download it
		// belongs to.
		i.putExtra("com.bririzo.nimratnewsongs.extra.FROM_URI", request.getStringExtra("com.bririzo.nimratnewsongs.extra.FROM_URI"));
		i.putExtra("com.bririzo.nimratnewsongs.extra.TO_PATH", request.getStringExtra("com.bririzo.nimratnewsongs.extra.TO_PATH"));
		// AUTOPLAY is only passed back in the broadcast; nothing here acts on it.
		i.putExtra("com.bririzo.nimratnewsongs.extra.AUTOPLAY", request.getBooleanExtra("com.bririzo.nimratnewsongs.extra.AUTOPLAY", false));
		if (error != null)
			i.putExtra("com.bririzo.nimratnewsongs.extra.ERROR_MESSAGE", error);
		sendBroadcast(i);
	}
}
