/*
 * Checks rules the playlist screen keeps, using PlaylistScreenTest's static helpers to open
 * Audio245333, long-press rows and pick context-menu groups. It covers how the share text is built
 * from a track's fields, how the repeat indicator cycles and persists its mode, and which menu
 * groups each row offers. It also checks that a TintableImageView given a single tint colour keeps
 * it when selected.
 */
package com.bririzo.nimratnewsongs;

import static com.bririzo.nimratnewsongs.PlaylistScreenTest.choose;
import static com.bririzo.nimratnewsongs.PlaylistScreenTest.longPress;
import static com.bririzo.nimratnewsongs.PlaylistScreenTest.open;
import static com.bririzo.nimratnewsongs.PlaylistScreenTest.playlist;
import static com.bririzo.nimratnewsongs.PlaylistScreenTest.sharedText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

	/**
	 * Group 4 of a row's menu shares that row; sharedText then reads the send intent it started.
	 */
	static String share(Audio245333 a, int row) {
		choose(a, row, 4);
		return sharedText(a);
	}

	@Test
	public void shareTextTakesTheTitleWithItsDetailsOrTheBareUri() {
		Audio245333 a = open().get();
		AudioItem asset = playlist(a).getItem(0), remote = playlist(a).getItem(2);
		asset.artist = "Ann";
		asset.album = "Live";
		asset.year = "1999";
		// Artist, album and year follow the title in parentheses, separated by commas.
		assertEquals("Listening to Morning Tone (Ann, Live, 1999)", share(a, 0));
		remote.album = "Live";
		remote.year = "2001";
		// A remote track appends its uri after the details; missing fields drop out, so with album
		// null only the year is left.
		assertEquals("Listening to Remote Song (Live, 2001) http://localhost:8000/remote.wav", share(a, 2));
		remote.album = null;
		assertEquals("Listening to Remote Song (2001) http://localhost:8000/remote.wav", share(a, 2));
		asset.title = "";
		// An empty title falls back to the file name from the uri; with no uri either, only the
		// prefix remains.
		assertEquals("Listening to tone_a.wav", share(a, 0));
		asset.uri = null;
		assertEquals("Listening to ", share(a, 0));
	}

	@Test
	public void repeatButtonCyclesOffOneTrackAllTracksOff() {
		Audio245333 a = open().get();
		ImageView repeat = a.findViewById(R.id.indicator_repeat);
		String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
		int[] icons = { R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp };
		// Each click moves to the next mode in the order ONE_TRACK, ALL_TRACKS, OFF; it shows that
		// mode's toast, stores its name under REPEAT_MODE and swaps the icon. All-tracks and off
		// use the same icon.
		for (int i = 0; i < 3; i++) {
			repeat.performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], playlist(a).repeatMode);
			assertEquals(modes[i].name(), a.getSharedPreferences("com.bririzo.nimratnewsongs.AudioActivity", 0).getString("REPEAT_MODE", null));
			assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
		}
	}

	/** The groups of a row's context menu in order; every entry's id is the row. */
	static String groups(Audio245333 a, int row) {
		AlertDialog menu = longPress(a, row);
		Adapter items = menu.getListView().getAdapter();
		StringBuilder groups = new StringBuilder();
		// The check in the loop requires every menu entry to carry the row as its item id, so a
		// handler can tell the row from the item alone.
		for (int i = 0; i < items.getCount(); i++) {
			MenuItem item = (MenuItem) items.getItem(i);
			assertEquals(row, item.getItemId());
			groups.append(item.getGroupId()).append(' ');
		}
		menu.dismiss();
		return groups.toString().trim();
	}

	@Test
	public void rowMenusOfferPlayerEntriesOnTheCurrentRowAndCacheEntriesForFiles() {
		Audio245333 a = open().get();
		// In menu order, the current row's menu has three groups more than the other asset rows,
		// and row 2's menu has four more.
		assertEquals("14 16 17 18 6 1 2 3 4", groups(a, 0));
		assertEquals("14 6 1 2 3 4", groups(a, 1));
		assertEquals("14 11 12 13 19 6 1 2 3 4", groups(a, 2));
		assertEquals("14 6 1 2 3 4", groups(a, 3));
		// Moving the current index to row 3 moves the extra groups with it, while row 2 keeps its
		// own.
		playlist(a).setCurrentIndex(3);
		assertEquals("14 16 17 18 6 1 2 3 4", groups(a, 3));
		assertEquals("14 11 12 13 19 6 1 2 3 4", groups(a, 2));
	}

	@Test
	public void aPlainTintColourHoldsInEveryState() {
		// A plain colour, not a state list, is given as the tint.
		TintableImageView icon = new TintableImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#FF0000").build());
		icon.setSelected(true);
		assertEquals(new PorterDuffColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN), icon.getColorFilter());
	}
}
