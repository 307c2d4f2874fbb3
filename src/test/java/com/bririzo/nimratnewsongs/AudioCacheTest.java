/*
 * Tests AudioCacheService and FileDownloader against a local HTTP server started before each test.
 * Downloads and deletes are requested by startService intents and observed through the cache's
 * status, its file path and the broadcasts Robolectric records; AppHost delivers the intents and
 * runs loopers until a condition holds. The sent and gate latches let a test hold a transfer after
 * its first bytes so it can be cancelled mid-way. Other tests cover saving and loading the cache
 * file, the screen's row menu, the downloader's refusals, and the service's answers with no
 * network or after onDestroy.
 */
package com.bririzo.nimratnewsongs;

import static com.bririzo.nimratnewsongs.CacheItem.CacheStatus.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix of every action, broadcast and extra name used here.
	 */
	static final String X = "com.bririzo.nimratnewsongs.";
	/**
	 * Body the server sends for every path, whatever the status.
	 */
	static final byte[] SONG = "RIFF-song".getBytes();
	final Application app = RuntimeEnvironment.getApplication();
	HttpServer server;
	/**
	 * Accept header of the latest request, checked after a download.
	 */
	volatile String accept;
	/** The server counts sent down after its first bytes, then waits for gate if there is one. */
	volatile CountDownLatch sent = new CountDownLatch(1), gate;

	@Before
	public void serve() throws IOException {
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			accept = ex.getRequestHeaders().getFirst("Accept");
			// Paths ending in .html are served as HTML with a charset parameter; all others are
			// served as audio/wav.
			ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
			// Paths starting with /404 or /500 get that status, and others get 200. The length 0
			// makes the response chunked, and the body is sent in every case.
			ex.sendResponseHeaders(path.startsWith("/404") ? 404 : path.startsWith("/500") ? 500 : 200, 0);
			ex.getResponseBody().write(SONG);
			ex.getResponseBody().flush();
			sent.countDown();
			// Holding here keeps the response open until the test releases gate, so the client
			// sees a download in progress.
			try {
				if (gate != null)
					gate.await();
			} catch (InterruptedException e) {
			}
			ex.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	AudioCacheService cache() {
		return AppHost.service(AudioCacheService.class);
	}

	/**
	 * Starts the cache service with AudioCache.action.<action> and one string extra; AppHost
	 * delivers the intent later.
	 */
	void start(String action, String extra, String value) {
		app.startService(new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(X + "extra." + extra, value));
	}

	/**
	 * True if any broadcast Robolectric has recorded in this test has this action.
	 */
	boolean sent(String action) {
		return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> (X + action).equals(i.getAction()));
	}

	/**
	 * Starts a download of the path and waits up to 5 s for the DOWNLOADED status; returns the
	 * full URI.
	 */
	String downloaded(String path) {
		String uri = url(path);
		start("DOWNLOAD", "FROM_URI", uri);
		assertTrue(AppHost.await(() -> cache().getStatus(uri) == DOWNLOADED));
		return uri;
	}

	@Test
	public void downloadEndsDownloadedWithTheFileAtTheCachePath() throws Exception {
		// The file must sit directly in the service's cache directory, under the app's cache dir,
		// and hold the served bytes.
		File file = new File(cache().getFilePath(downloaded("/a.wav")));
		assertEquals(cache().getCacheDirPath(), file.getParent());
		assertTrue(file.getPath().startsWith(app.getCacheDir().getPath()));
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		assertEquals("audio/*", accept);
		for (String b : new String[] { "DOWNLOADING", "DOWNLOADED", "STATUS_CHANGE" })
			assertTrue(b, sent("AudioCache.broadcast." + b));
	}

	@Test
	public void secondDownloadAnswersAlreadyInCache() {
		String uri = downloaded("/a.wav");
		start("DOWNLOAD", "FROM_URI", uri);
		// A second download request for a cached URI is answered with ALREADY_IN_CACHE, and the
		// status becomes READY.
		assertTrue(AppHost.await(() -> sent("AudioCache.broadcast.ALREADY_IN_CACHE")));
		assertEquals(READY, cache().getStatus(uri));
	}

	@Test
	public void cancelDuringDownloadEndsCancelled() throws Exception {
		// A fresh gate holds the server after its first bytes until the cancel has been delivered.
		gate = new CountDownLatch(1);
		String uri = url("/a.wav");
		start("DOWNLOAD", "FROM_URI", uri);
		AppHost.deliver();
		// Waiting for sent proves the transfer has begun before the cancel goes to FileDownloader.
		assertTrue(sent.await(5, SECONDS));
		app.startService(new Intent(X + "FileDownloader.action.CANCEL", null, app, FileDownloader.class).putExtra(X + "extra.FROM_URI", uri));
		AppHost.deliver();
		// Only now may the server close the response, so the cancel is delivered while the
		// transfer is still open.
		gate.countDown();
		assertTrue(AppHost.await(() -> cache().getStatus(uri) == CANCELLED));
		assertFalse(new File(cache().getFilePath(uri)).exists());
	}

	@Test
	public void notFoundOrHtmlEndsError() {
		// A 404 status and an HTML content type both end in ERROR, each checked on its own URI.
		for (String path : new String[] { "/404.wav", "/page.html" }) {
			String uri = url(path);
			start("DOWNLOAD", "FROM_URI", uri);
			assertTrue(path, AppHost.await(() -> cache().getStatus(uri) == ERROR));
		}
		assertTrue(sent("AudioCache.broadcast.ERROR"));
	}

	@Test
	public void deleteRemovesTheFileAndBroadcastsDeleted() {
		String uri = downloaded("/a.wav");
		File file = new File(cache().getFilePath(uri));
		start("DELETE", "FROM_URI", uri);
		assertTrue(AppHost.await(() -> sent("AudioCache.broadcast.DELETED")));
		assertFalse(file.exists());
		assertFalse(cache().isCached(uri));
		// The service may end before a delete it started does.
		String other = downloaded("/b.wav");
		File second = new File(cache().getFilePath(other));
		// Clearing the records stops the first DELETED from satisfying the wait below.
		shadowOf(app).clearBroadcastIntents();
		assertTrue(cache().deleteCachedFile(other));
		// onDestroy comes right after the delete is requested; the DELETED broadcast and the
		// file's removal must still follow.
		cache().onDestroy();
		assertTrue(AppHost.await(() -> sent("AudioCache.broadcast.DELETED")));
		assertFalse(second.exists());
	}

	@Test
	public void saveThenLoadBringsTheSameEntriesBack() {
		AudioCacheService s = cache();
		// Four changes to two entries, which the save below captures.
		s.setDownloaded("u", true);
		s.setFilePath("u", "/p");
		s.setStatusAt("u", 1234, PAUSED);
		s.setStatus("v", ERROR);
		start("SAVE_CACHE", "FILENAME", "t.dat");
		assertTrue(AppHost.await(() -> sent("AudioCache.broadcast.SAVED")));
		// These changes made after the save must be undone by the load.
		s.setPosition("u", 0);
		s.setStatus("v", READY);
		start("LOAD_CACHE", "FILENAME", "t.dat");
		assertTrue(AppHost.await(() -> "t.dat".equals(s.loadedFileName)));
		CacheItem u = s.getItem("u");
		assertTrue(u.downloaded);
		// After the load, u is back to PAUSED at 1234 with its path, and v is back to ERROR.
		assertEquals(Arrays.asList(PAUSED, 1234, "/p", ERROR), Arrays.asList(u.status, u.position, u.filePath, s.getStatus("v")));
		// A load of a file that is still being saved waits for the save to end.
		s.saveCache("w.dat");
		// getNextStartedService takes the save's intent off the queue, so it stays undelivered
		// while settle runs the load.
		Intent save = shadowOf(app).getNextStartedService();
		s.loadCache("w.dat");
		AppHost.settle();
		// Starting the held intent again lets the save run; the load is then expected to finish
		// with u still downloaded.
		app.startService(save);
		assertTrue(AppHost.await(() -> "w.dat".equals(s.loadedFileName)));
		assertTrue(s.getItem("u").downloaded);
	}

	/**
	 * Sends the screen a context-menu item with id 2 and the given group, and checks that the
	 * screen handled it.
	 */
	void row(Audio245333 screen, int group) {
		RoboMenuItem item = new RoboMenuItem(2);
		item.setGroupId(group);
		assertTrue(screen.onContextItemSelected(item));
	}

	@Test
	public void rowMenuActsOnTheRowsTrack() throws Exception {
		// Every media source reports LENGTH ms, so playback needs no real file.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(AudioServiceTest.LENGTH, 0));
		AppHost.bindAppServices();
		Audio245333 screen = Robolectric.buildActivity(Audio245333.class).setup().get();
		AudioCacheService s = cache();
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Waits for the four rows and for the screen's own load of Audio245333_cache.dat before
		// the test changes any entry.
		assertTrue(AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4 && "Audio245333_cache.dat".equals(s.loadedFileName)));
		String uri = url("/r.wav");
		// Row 2 is pointed at the local server, so its download is served here.
		Audio245333_PlaylistManager.getCurrentPlaylist().getItem(2).uri = uri;
		row(screen, 12);
		// Group 12 downloads the row's track; both the status and the file on disk are checked.
		assertTrue(AppHost.await(() -> s.getStatus(uri) == DOWNLOADED && new File(s.getFilePath(uri)).exists()));
		AudioService player = AppHost.service(AudioService.class);
		AppHost.settle();
		// The download alone must not start playback.
		assertTrue(player.isStopped());
		s.setPosition(uri, 700);
		row(screen, 18);
		// Group 18 resets the saved position from 700 to 0.
		assertEquals(0, s.getItem(uri).position);
		row(screen, 19);
		// Group 19 removes both the cache entry and the file.
		assertTrue(AppHost.await(() -> !s.isCached(uri) && !new File(s.getFilePath(uri)).exists()));
		// New latches are needed, since the first download already counted the old ones down.
		sent = new CountDownLatch(1);
		gate = new CountDownLatch(1);
		row(screen, 11);
		AppHost.deliver();
		assertTrue(sent.await(5, SECONDS));
		// Idling the main looper lets the cache's status reflect the running transfer before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DOWNLOADING, s.getStatus(uri));
		// Group 13 cancels the held transfer, and releasing gate lets it end as CANCELLED.
		row(screen, 13);
		AppHost.deliver();
		gate.countDown();
		assertTrue(AppHost.await(() -> s.getStatus(uri) == CANCELLED));
		// "Download and play": the track plays from the downloaded file, not over the network.
		row(screen, 11);
		assertTrue(AppHost.await(player::isPlaying));
		assertEquals(uri, player.getCurrentItem().uri);
		// The player's data source is the cached file path, which is how the test tells a local
		// play from streaming.
		assertEquals(DataSource.toDataSource(s.getFilePath(uri)), shadowOf(player.mPlayer).getDataSource());
		assertFalse(player.isStreaming());
	}

	@Test
	public void screenStartSyncsTheCacheWithTheFilesOnDisk() {
		AppHost.bindAppServices();
		ActivityController<Audio245333> screen = Robolectric.buildActivity(Audio245333.class).setup();
		AudioCacheService s = cache();
		RecyclerView list = screen.get().findViewById(R.id.recycler);
		assertTrue(AppHost.await(() -> "Audio245333_cache.dat".equals(s.loadedFileName) && list.getAdapter() != null && list.getAdapter().getItemCount() == 4));
		// The URI of row 2 is taken from the adapter's own playlist.
		String uri = ((PlaylistAdapter) list.getAdapter()).playlist.getUri(2);
		// The entry now claims a downloaded file that does not exist on disk.
		s.setFilePath(uri, new File(app.getCacheDir(), "gone.wav").getPath());
		s.setDownloaded(uri, true);
		// Running the screen through stop and start again makes it check the cache against the
		// disk, after which the entry is gone.
		screen.pause().stop().restart().start().resume();
		assertTrue(AppHost.await(() -> !s.isCached(uri)));
	}

	/** The last FileDownloader answer for uri, once the download has ended. */
	Intent fetch(String uri, File to, boolean overwrite, String... refused) {
		// Starts FileDownloader directly with the source, the target path, the overwrite flag and
		// a list of MIME types to refuse.
		app.startService(new Intent(app, FileDownloader.class).putExtra(X + "extra.FROM_URI", uri).putExtra(X + "extra.TO_PATH", to.getPath())
				.putExtra(X + "extra.OVERWRITE", overwrite).putStringArrayListExtra(X + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList(refused))));
		Intent[] last = new Intent[1];
		assertTrue(AppHost.await(() -> {
			List<Intent> all = shadowOf(app).getBroadcastIntents();
			// The latest broadcast is the answer only when it names this URI and is not a
			// DOWNLOADING progress report; it is copied out for the caller.
			last[0] = all.get(all.size() - 1);
			return uri.equals(last[0].getStringExtra(X + "extra.FROM_URI")) && !last[0].getAction().endsWith("DOWNLOADING");
		}));
		return last[0];
	}

	@Test
	public void downloaderRefusesListedTypesAndHttpErrors() throws Exception {
		File to = new File(app.getCacheDir(), "x.wav");
		int closed;
		// A port that was just closed is free, so a connection to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		// Each case pairs a URI with text its error message must contain: the 500 status, the
		// refused HTML type, audio/wav refused because it is listed too, and the path of the
		// unreachable URI.
		String[][] cases = { { url("/500.wav"), "500" }, { url("/p.html"), "text/html" }, { url("/b.wav"), "audio/wav" }, { "http://localhost:" + closed + "/c.wav", "/c.wav" } };
		for (String[] c : cases) {
			// The refused types are given in upper case while the server sends lower case with a
			// charset on HTML, and the refusal must still match.
			Intent answer = fetch(c[0], to, true, "TEXT/HTML", "AUDIO/WAV");
			assertEquals(X + "FileDownloader.broadcast.ERROR", answer.getAction());
			assertTrue(answer.getStringExtra(X + "extra.ERROR_MESSAGE"), answer.getStringExtra(X + "extra.ERROR_MESSAGE").contains(c[1]));
			// An error leaves no file behind, even with overwrite on.
			assertFalse(to.exists());
		}
		Files.write(to.toPath(), "old".getBytes());
		// Without overwrite, an existing file is kept, yet the answer is still DOWNLOADED.
		assertTrue(fetch(url("/d.wav"), to, false).getAction().endsWith("DOWNLOADED"));
		assertEquals("old", new String(Files.readAllBytes(to.toPath())));
		// With overwrite, the file gets the served bytes.
		assertTrue(fetch(url("/e.wav"), to, true).getAction().endsWith("DOWNLOADED"));
		assertArrayEquals(SONG, Files.readAllBytes(to.toPath()));
	}

	@Test
	public void loaderReadsAMissingFileAsEmptyAndRefusesAGarbledOne() throws Exception {
		AudioCacheService s = cache();
		s.setStatusAt("u", 5, QUEUED);
		// A Parcel round trip of the map must keep the entry's position of 5.
		Parcel parcel = Parcel.obtain();
		((AudioCacheMap) s.cache).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals(5, AudioCacheMap.CREATOR.createFromParcel(parcel).getItem("u").position);
		// Loading a file that does not exist replaces the entries with an empty cache and still
		// records the name.
		start("LOAD_CACHE", "FILENAME", "none.dat");
		assertTrue(AppHost.await(() -> "none.dat".equals(s.loadedFileName)));
		assertFalse(s.contains("u"));
		try (FileOutputStream out = app.openFileOutput("bad.dat", 0)) {
			// Bytes that do not form a valid cache file.
			out.write(new byte[] { 0, 0, 0, 1, 0, 1, 'u', 1, 0, 2, 'X', 'Y' });
		}
		start("LOAD_CACHE", "FILENAME", "bad.dat");
		assertTrue(AppHost.await(() -> sent("AudioCache.broadcast.ERROR")));
		// A failed load keeps the previously loaded name.
		assertEquals("none.dat", s.loadedFileName);
	}

	@Test
	public void serviceAnswersWithoutNetworkOrCache() throws Exception {
		AudioCacheService s = cache();
		// onDestroy below is expected to write c.dat, the name loaded here.
		start("LOAD_CACHE", "FILENAME", "c.dat");
		assertTrue(AppHost.await(() -> "c.dat".equals(s.loadedFileName)));
		String uri = downloaded("/a.wav");
		// There is no active network from here on.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// A cached URI still counts as available without a network, while an uncached one is
		// refused and is not added.
		assertTrue(s.download(uri, false, false));
		assertFalse(s.download(url("/b.wav"), false, false));
		assertFalse(s.contains(url("/b.wav")));
		// With no network, deleting a cached file is refused.
		assertFalse(s.deleteCachedFile(uri));
		s.onDestroy();
		// onDestroy saves the cache to c.dat, and the saved map still holds the downloaded URI.
		assertTrue(AppHost.await(() -> app.getFileStreamPath("c.dat").exists()));
		assertTrue(AudioCacheMap.read(new DataInputStream(app.openFileInput("c.dat"))).isCached(uri));
		// After onDestroy, every call answers as for an empty cache: false, NONE and empty
		// strings.
		assertFalse(s.download(uri, true, false) || s.deleteCachedFile(uri) || s.isCached(uri));
		assertEquals(Arrays.asList(NONE, "", ""), Arrays.asList(s.getStatus(uri), s.getFilePath(uri), s.getCacheDirPath()));
	}
}
