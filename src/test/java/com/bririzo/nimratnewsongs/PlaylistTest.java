/*
 * Unit-tests Playlist on its own: next and previous under each repeat and shuffle mode, identity
 * through isSameAs across expansion and a file round trip, and the rule that mismatched resource
 * arrays yield no items. three builds a three-track playlist, one asset, one remote file and one
 * live stream, which starts at index 0.
 */
package com.bririzo.nimratnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	final Application app = RuntimeEnvironment.getApplication();

	Playlist three(Playlist.RepeatMode repeat) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.name = "list";
		expander.repeatMode = repeat;
		String[] a = { "a", "b", "c" };
		// The same array serves as files, titles and descriptions, so all three arrays have the
		// same length.
		return expander.setResources(a, a, a, new String[] { "ASSET", "REMOTE_FILE", "LIVE_STREAM" }).build();
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffle() {
		Playlist off = three(Playlist.RepeatMode.OFF);
		// With repeat off, two nexts reach the last track, and a third returns false and stays at
		// 2; previous from 0 also returns false.
		assertTrue(off.next(Playlist.AdvanceType.AUTOMATIC) && off.next(Playlist.AdvanceType.MANUAL));
		assertFalse(off.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, off.getCurrentIndex());
		off.setCurrentIndex(0);
		assertFalse(off.previous());

		Playlist one = three(Playlist.RepeatMode.ONE_TRACK);
		// When repeating one track, an automatic advance stays on index 0 while a manual one still
		// moves on.
		assertTrue(one.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(0, one.getCurrentIndex());
		assertTrue(one.next(Playlist.AdvanceType.MANUAL));
		assertEquals(1, one.getCurrentIndex());

		Playlist all = three(Playlist.RepeatMode.ALL_TRACKS);
		// Repeat all wraps both ways: previous from 0 goes to 2, and next from 2 goes to 0.
		assertTrue(all.previous());
		assertEquals(2, all.getCurrentIndex());
		assertTrue(all.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(0, all.getCurrentIndex());

		Playlist shuffled = three(Playlist.RepeatMode.OFF);
		shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Next and previous walk the shuffle order, not the indices. In the order 2, 0, 1, the
		// track after 2 is 0, and track 1, last in that order, has no next with repeat off.
		shuffled.shuffleOrder = Arrays.asList(2, 0, 1);
		shuffled.setCurrentIndex(2);
		assertTrue(shuffled.next(Playlist.AdvanceType.MANUAL));
		assertEquals(0, shuffled.getCurrentIndex());
		assertTrue(shuffled.previous());
		assertEquals(2, shuffled.getCurrentIndex());
		shuffled.setCurrentIndex(1);
		assertFalse(shuffled.next(Playlist.AdvanceType.MANUAL));
	}

	@Test
	public void identitySurvivesExpansionAndASaveAndLoad() throws Exception {
		Playlist screen = three(Playlist.RepeatMode.OFF);
		// The same id and title with no tracks is still the same playlist, so identity does not
		// depend on the items.
		Playlist expanded = new Playlist.PlaylistExpander(screen.id, screen.title).setResources(new String[0], new String[0], new String[0], new String[0]).build();
		assertTrue(screen.isSameAs(expanded));
		assertFalse(screen.isSameAs(null));
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(app.getFileStreamPath("x.json")))) {
			// The file written by PlaylistFile is read back through load and the
			// Playlist(PlaylistFile, Context) constructor, which must keep both identity and
			// items.
			new Playlist.PlaylistFile(screen).write(out);
		}
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, "x.json");
		Playlist loaded = new Playlist(file, app);
		assertTrue(screen.isSameAs(loaded));
		assertEquals(screen.items, loaded.items);
		// A different id with no title makes a different playlist.
		assertFalse(three(Playlist.RepeatMode.OFF).isSameAs(new Playlist.PlaylistExpander("other", null).build()));
	}

	@Test
	public void unequalArraysGiveNoItems() {
		String[] two = { "a", "b" };
		// One description for two files and two titles makes the arrays unequal, and the build
		// gives zero items.
		assertEquals(0, new Playlist.PlaylistExpander(app).setResources(two, two, new String[] { "a" }, two).build().size());
	}
}
