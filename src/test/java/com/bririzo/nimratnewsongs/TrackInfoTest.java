/*
 * Runs the track-info context action through Robolectric on the activity's four-item playlist and
 * checks the text of the dialog it opens. open() starts a loopback HTTP server that answers
 * /7.html with the current stats string and counts each request. It then builds the activity,
 * waits for the adapter, and repoints item 3's uri at that server. trackInfo() fires the menu
 * action and waits for a showing dialog. Each test sets stats before opening the stream's info,
 * and stop() shuts the server down after every test.
 */
package com.bririzo.nimratnewsongs;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private HttpServer server;
	/**
	 * Body served for /7.html. It is volatile because the server's handler thread reads it while
	 * the test thread writes it between dialogs.
	 */
	private volatile String stats;
	/**
	 * Counts /7.html requests, so a test can show that a stats page was fetched only once.
	 */
	private final AtomicInteger asked = new AtomicInteger();

	@After
	public void stop() {
		if (server != null)
			server.stop(0);
	}

	/** The screen with its sample playlist; the live stream's item points at this test's server. */
	private Audio245333 open() throws Exception {
		// Port 0 lets the system choose a free port, which is read back with
		// getAddress().getPort() when the stream uri is built.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", exchange -> {
			asked.incrementAndGet();
			byte[] body = stats.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		AppHost.bindAppServices();
		Audio245333 activity = Robolectric.buildActivity(Audio245333.class).setup().get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Waits for an adapter holding exactly four items before index 3 is touched, since the
		// list may not be filled yet when setup returns.
		assertTrue(AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4));
		((PlaylistAdapter) list.getAdapter()).playlist.getItem(3).uri = "http://localhost:" + server.getAddress().getPort() + "/stream";
		return activity;
	}

	/** Picks "track info" on a row and waits for the info dialog. */
	private static Dialog trackInfo(Audio245333 activity, int index) {
		// Cleared first so the wait below succeeds only for this call's dialog, not on a flag left
		// by an earlier one.
		activity.showingTrackInfo = false;
		RoboMenuItem item = new RoboMenuItem(index);
		// The row index goes in as the item id, and group 6 selects the track-info action.
		item.setGroupId(6);
		activity.onContextItemSelected(item);
		assertTrue(AppHost.await(() -> activity.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing()));
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void assetTrackInfoShowsItsMetadata() throws Exception {
		// Every file-descriptor data source maps to the key "asset", so the metadata below applies
		// to whichever asset row 0 opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_TITLE, "Sunrise");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "The Tones");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ALBUM, "Samples");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_YEAR, "2024");
		Dialog dialog = trackInfo(open(), 0);
		assertEquals("Sunrise", text(dialog, R.id.title_text));
		assertEquals("The Tones", text(dialog, R.id.artist_text));
		assertEquals("Samples", text(dialog, R.id.album_text));
		assertEquals("2024", text(dialog, R.id.year_text));
		assertEquals("A short tone shipped with the app.", text(dialog, R.id.description_text));
	}

	@Test
	public void liveStreamInfoShowsListenersAndSong() throws Exception {
		// The fields follow the stats page order: 3 current listeners, status 1, peak 5, max 32, 2
		// unique, 128 kbps, then a title that itself holds a comma. The title assertion shows that
		// everything after the sixth comma is kept.
		stats = "<html><body>3,1,5,32,2,128,Night, Song</body></html>";
		Dialog dialog = trackInfo(open(), 3);
		String nl = System.getProperty("line.separator");
		// The title view joins the playlist name and the song with a blank line, using the
		// platform line separator.
		assertEquals("Live Radio" + nl + nl + "Night, Song", text(dialog, R.id.title_text));
		String shown = text(dialog, R.id.shoutcast_text);
		for (String line : new String[] { "Stream is online", "Listeners: 3 (2 unique)", "Peak listeners: 5", "Maximum listeners: 32", "Bitrate: 128 kbps" })
			assertTrue(shown, shown.contains(line));
	}

	@Test
	public void badStatsPageIsRecordedAndNotAskedAgain() throws Exception {
		// A page without the comma-separated fields. The app is expected to record the stream uri
		// in lastBadHtml and leave the stats text empty.
		stats = "<html><body>Server full</body></html>";
		Audio245333 activity = open();
		Dialog dialog = trackInfo(activity, 3);
		String uri = "http://localhost:" + server.getAddress().getPort() + "/stream";
		assertEquals(uri, activity.lastBadHtml);
		assertEquals("Live Radio", text(dialog, R.id.title_text));
		assertEquals("", activity.trackInfoShoutcast);
		// The same stream again opens the dialog without asking its server.
		stats = "3,1,5,32,2,128,Song";
		dialog = trackInfo(activity, 3);
		// Still 1: the second dialog for the same uri did not fetch the stats page, even though
		// the page now holds valid fields.
		assertEquals(1, asked.get());
		assertEquals("Live Radio", text(dialog, R.id.title_text));
	}
}
