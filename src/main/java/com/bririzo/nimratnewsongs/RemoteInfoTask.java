/*
 * Fetches and parses a stream server's statistics page on a background thread, then hands the
 * result to a StreamInfoCallback.
 */
package com.bririzo.nimratnewsongs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast statistics page /7.html on the stream's host and port. The result is the
 * parsed ShoutcastInfo, or null when the page cannot be read or parsed.
 */
class RemoteInfoTask extends TrackInfoTask<String> {
	private final StreamInfoCallback callback;

	RemoteInfoTask(StreamInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... uris) {
		try {
			URL stream = new URL(uris[0]);
			// Keeps the stream URL's protocol, host and port but replaces its path, so a stream on
			// port 8000 at /stream is asked for /7.html on port 8000; a URL without a port keeps
			// -1, the protocol's default.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// Shoutcast answers a client that does not name a browser with the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; )
					body.write(buffer, 0, n);
				// The whole body is read before parsing; parse returns null for a body that is not
				// in the expected shape.
				return ShoutcastInfo.parse(body.toString("UTF-8"));
			} finally {
				// Disconnect runs after the stream closes, also when reading fails.
				connection.disconnect();
			}
		} catch (Exception e) {
			// Any failure, from a malformed URL to a network error, gives null, which the callback
			// treats as no statistics.
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object info) {
		callback.onStreamInfo((ShoutcastInfo) info);
	}
}
