/*
 * Exercises Audio245333_PlaylistManager, the service that expands, saves, loads and cancels
 * playlists. It is started with intents whose action is PREFIX plus "action." plus a verb, and
 * whose extras are EXTRA plus a key. Each step waits for getStatus to reach the expected
 * PlaylistStatus, then reads the last broadcast, whose action is PREFIX plus "broadcast." plus an
 * outcome. The static current playlist is set and cleared between steps to steer each outcome.
 * Later tests open Audio245333 to check that it expands on first start, loads the saved file
 * afterwards, and drives shuffle, repeat and refresh.
 */
package com.bririzo.nimratnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	static final String PREFIX = "com.bririzo.nimratnewsongs.Audio245333.PlaylistManager.";
	static final String EXTRA = "com.bririzo.nimratnewsongs.PlaylistManager.extra.";
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The file name extra is always attached, even when null, as the CANCEL intent passes it.
	 */
	Intent manager(String action, String fileName) {
		return new Intent(PREFIX + "action." + action, null, app, Audio245333_PlaylistManager.class).putExtra(EXTRA + "FILENAME", fileName);
	}

	/** Starts the intents and waits for the manager's last status. */
	void run(PlaylistStatus expected, Intent... intents) {
		for (Intent intent : intents)
			app.startService(intent);
		// Only the final status is awaited, so with several intents it is the status left by the
		// last of them.
		assertTrue(AppHost.await(() -> Audio245333_PlaylistManager.getStatus(app) == expected));
	}

	String lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Strips the shared prefix, so tests compare bare outcome names such as PLAYLIST_SAVED.
		return sent.get(sent.size() - 1).getAction().replace(PREFIX + "broadcast.", "");
	}

	/**
	 * Expands the four tracks from the Audio245333 resource arrays into a playlist named
	 * "Audio245333/playlist" and, through SAVE_AFTER_EXPANDING, saves it under the given file
	 * name; the wait ends at SAVED, not at expansion.
	 */
	void expandAndSave(String fileName) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.name = "Audio245333/playlist";
		Audio245333_PlaylistManager.setCurrentPlaylist(expander.build());
		run(PlaylistStatus.SAVED, manager("EXPAND", fileName).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio245333_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio245333_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio245333_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio245333_track_types).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	@Test
	public void expandSavesAndEachLoadOutcomeIsBroadcast() {
		expandAndSave("p.json");
		assertEquals("PLAYLIST_SAVED", lastBroadcast());
		Playlist expanded = Audio245333_PlaylistManager.getCurrentPlaylist();
		assertEquals(4, expanded.size());

		// Clearing the current playlist makes the following load the only source of the playlist
		// compared next.
		Audio245333_PlaylistManager.setCurrentPlaylist(null);
		run(PlaylistStatus.FRESH, manager("LOAD", "p.json"));
		assertEquals("PLAYLIST_LOADED", lastBroadcast());
		assertTrue(expanded.isSameAs(Audio245333_PlaylistManager.getCurrentPlaylist()));

		// A missing file gives NOT_FOUND with PLAYLIST_NOT_LOADED, while an empty name gives
		// ERROR_LOADING with a plain ERROR broadcast.
		run(PlaylistStatus.NOT_FOUND, manager("LOAD", "missing.json"));
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
		run(PlaylistStatus.ERROR_LOADING, manager("LOAD", ""));
		assertEquals("ERROR", lastBroadcast());
		// With no current playlist there is nothing to save, so SAVE fails with ERROR_SAVING.
		Audio245333_PlaylistManager.setCurrentPlaylist(null);
		run(PlaylistStatus.ERROR_SAVING, manager("SAVE", "p.json"));
		assertEquals("ERROR", lastBroadcast());
	}

	@Test
	public void maxAgeDecidesFreshOrStale() {
		expandAndSave("p.json");
		File file = app.getFileStreamPath("p.json");
		long hour = 3600000L, now = System.currentTimeMillis();
		// Each row holds the file's modified time, the MAX_AGE_MILLISECS extra, and 1 for fresh or
		// 0 for stale. A file one hour old with a one-day limit is fresh, a 25-hour-old file is
		// stale, and a time an hour ahead is stale. A max age of 0 accepts the 25-hour-old file.
		long[][] cases = { { now - hour, 86400000L, 1 }, { now - 25 * hour, 86400000L, 0 }, { now + hour, 86400000L, 0 }, { now - 25 * hour, 0L, 1 } };
		for (long[] c : cases) {
			file.setLastModified(c[0]);
			run(c[2] == 1 ? PlaylistStatus.FRESH : PlaylistStatus.STALE, manager("LOAD", "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", c[1]));
			assertEquals(c[2] == 1 ? "PLAYLIST_LOADED" : "PLAYLIST_NOT_LOADED", lastBroadcast());
			// Saving another file moves the status to SAVED, so the next case cannot pass on the
			// status this one left when both expect the same value.
			app.startService(manager("SAVE", "other.json"));
			AppHost.await(() -> Audio245333_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);
		}
	}

	@Test
	public void cancelStopsLoadAndExpansion() {
		expandAndSave("p.json");
		// The CANCEL intent is started before the LOAD in the same batch, so the load ends as
		// CANCELLED_LOADING.
		run(PlaylistStatus.CANCELLED_LOADING, manager("CANCEL", null), manager("LOAD", "p.json"));
		// The expansion started afterwards also ends cancelled, and its outcome is broadcast as
		// ERROR.
		run(PlaylistStatus.CANCELLED_EXPANDING, manager("EXPAND", "p.json"));
		assertEquals("ERROR", lastBroadcast());
	}

	/**
	 * The wait also requires the manager to be neither loading nor saving, so a test never reads
	 * files or broadcasts while one is still running.
	 */
	RecyclerView open(List<ActivityController<Audio245333>> opened) {
		ActivityController<Audio245333> controller = Robolectric.buildActivity(Audio245333.class).setup();
		opened.add(controller);
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		assertTrue(AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4
				&& !Audio245333_PlaylistManager.isLoading(app) && !Audio245333_PlaylistManager.isSaving(app)));
		return list;
	}

	@Test
	public void screenExpandsOnFirstStartAndLoadsTheSavedFileAfter() {
		AppHost.bindAppServices();
		List<ActivityController<Audio245333>> opened = new ArrayList<>();
		RecyclerView first = open(opened);
		// On first start there is no saved file, so the screen's load fails, it expands, and then
		// it saves Audio245333_playlist.json.
		assertTrue(app.getFileStreamPath("Audio245333_playlist.json").exists());
		List<String> actions = new ArrayList<>();
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			actions.add(sent.getAction().replace(PREFIX + "broadcast.", ""));
		assertTrue(actions.toString(), actions.indexOf("PLAYLIST_NOT_LOADED") < actions.indexOf("PLAYLIST_EXPANDED"));
		// Destroying the first screen and clearing broadcasts leaves only the second open's
		// broadcasts to inspect.
		opened.get(0).pause().stop().destroy();
		shadowOf(app).clearBroadcastIntents();
		RecyclerView second = open(opened);
		// The second screen loads the saved file rather than expanding, and must end with the same
		// playlist as the first.
		assertTrue(AppHost.await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().endsWith("PLAYLIST_LOADED"))));
		assertTrue(((PlaylistAdapter) first.getAdapter()).playlist.isSameAs(((PlaylistAdapter) second.getAdapter()).playlist));
	}

	@Test
	public void screenShuffleAndRepeatDriveNextAndPrevious() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		AppHost.bindAppServices();
		List<ActivityController<Audio245333>> opened = new ArrayList<>();
		Playlist playlist = ((PlaylistAdapter) open(opened).getAdapter()).playlist;
		Audio245333 activity = opened.get(0).get();
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		// The copied shuffle order must be a permutation of 0 to 3; start is the current track's
		// place in it.
		List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(order));
		int start = order.indexOf(playlist.getCurrentIndex());
		// With repeat all, each next moves one place along the shuffle order and wraps: from place
		// 2, the steps reach places 3, 0, 1 and 2.
		for (int step = 1; step <= 4; step++) {
			activity.findViewById(R.id.next).performClick();
			AppHost.settle();
			assertEquals(order.get((start + step) % 4), (Integer) playlist.getCurrentIndex());
		}
		// After four steps the track is back at the start place, so prev goes one place back, to
		// (start + 3) % 4.
		activity.findViewById(R.id.prev).performClick();
		AppHost.settle();
		assertEquals(order.get((start + 3) % 4), (Integer) playlist.getCurrentIndex());
	}

	@Test
	public void refreshShowsProgressUntilExpandedOrError() {
		AppHost.bindAppServices();
		List<ActivityController<Audio245333>> opened = new ArrayList<>();
		open(opened);
		Audio245333 activity = opened.get(0).get();
		// Read by reflection; the item shows an action view while a refresh runs and loses it when
		// the refresh ends.
		MenuItem refresh = ReflectionHelpers.getField(activity, "refreshMenuItem");
		assertNotNull(refresh);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertNotNull(refresh.getActionView());
		assertTrue(AppHost.await(() -> refresh.getActionView() == null));
		assertEquals(PlaylistStatus.SAVED, Audio245333_PlaylistManager.getStatus(app));

		shadowOf(activity).clickMenuItem(R.id.refresh);
		// Clearing the current playlist right after the second refresh makes that expansion fail
		// with ERROR_EXPANDING, yet the progress view must still be removed.
		Audio245333_PlaylistManager.setCurrentPlaylist(null);
		assertTrue(AppHost.await(() -> refresh.getActionView() == null));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio245333_PlaylistManager.getStatus(app));
	}
}
