/*
 * Tests the playlist screen's menus, rows and state icons, and holds the static helpers that
 * PlaylistRulesTest imports. open binds the services, builds Audio245333 and waits until the list
 * holds four rows with more than one laid out. longPress and choose then work through a row's
 * context-menu dialog by group id, and sharedText reads the share intent that a menu entry starts.
 * Tests send broadcast actions and extras under the APP prefix to drive the screen as the player
 * service would.
 */
package com.bririzo.nimratnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
	static final String APP = "com.bririzo.nimratnewsongs.";

	static ActivityController<Audio245333> open() {
		AppHost.bindAppServices();
		ActivityController<Audio245333> c = Robolectric.buildActivity(Audio245333.class).setup();
		// Waiting for laid-out children, not just the adapter, makes row view holders available to
		// the long-press and tint helpers.
		assertTrue(AppHost.await(() -> list(c.get()).getAdapter() != null && list(c.get()).getAdapter().getItemCount() == 4 && list(c.get()).getChildCount() > 1));
		return c;
	}

	static RecyclerView list(Audio245333 a) {
		return a.findViewById(R.id.recycler);
	}

	static Playlist playlist(Audio245333 a) {
		return ((PlaylistAdapter) list(a).getAdapter()).playlist;
	}

	static AlertDialog longPress(Audio245333 a, int row) {
		// The view holder can appear only after a layout pass, so the helper waits for it before
		// long-pressing.
		assertTrue(AppHost.await(() -> list(a).findViewHolderForAdapterPosition(row) != null));
		list(a).findViewHolderForAdapterPosition(row).itemView.performLongClick();
		// The context menu is shown as an AlertDialog, so the latest dialog is the menu just
		// opened.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Long-presses the row and picks its context-menu entry of that group. */
	static void choose(Audio245333 a, int row, int group) {
		AlertDialog menu = longPress(a, row);
		Adapter items = menu.getListView().getAdapter();
		// Scans the entries in list order and clicks the first one whose group matches.
		int i = 0;
		while (((MenuItem) items.getItem(i)).getGroupId() != group)
			i++;
		shadowOf(menu).clickOnItem(i);
	}

	static String sharedText(Audio245333 a) {
		Intent send = shadowOf(a).getNextStartedActivity();
		// Action and type are compared as one string, so a failure shows both.
		assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shuffleAndRepeatButtonsAndMenus() {
		Audio245333 a = open().get();
		ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
		Menu menu = shadowOf(a).getOptionsMenu();
		// The shuffle indicator toggles shuffle, and the options menu shows it after
		// onPrepareOptionsMenu.
		shuffle.performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		a.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		Object on = shuffle.getColorFilter();
		shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
		// Turning shuffle off from the menu must change the indicator's colour filter.
		assertNotEquals(on, shuffle.getColorFilter());
		shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
		a.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist(a).repeatMode);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist(a).shuffleMode);
	}

	@Test
	public void shareFromTheMenuAndFromARow() {
		Audio245333 a = open().get();
		shadowOf(a).clickMenuItem(R.id.share);
		// With no details set, sharing the current track from the menu gives just the prefix and
		// its title.
		assertEquals("Listening to Morning Tone", sharedText(a));
		choose(a, 2, 4);
		assertEquals("Listening to Remote Song http://localhost:8000/remote.wav", sharedText(a));
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		Audio245333 a = open().get();
		shadowOf(a).clickMenuItem(R.id.goto_current_track);
		// Nothing is playing on a fresh screen, so jumping to the current track only shows a
		// toast.
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowMenuStopsTheCurrentTrack() {
		Audio245333 a = open().get();
		// Group 17 on row 0 must start the service with the STOP action.
		choose(a, 0, 17);
		assertEquals(APP + "audio.action.STOP", shadowOf(a.getApplication()).getNextStartedService().getAction());
	}

	@Test
	@Config(qualifiers = "land")
	public void recreationKeepsTheTitleAndTheListPosition() {
		ActivityController<Audio245333> c = open();
		// The message from an ERROR broadcast replaces the track title, and it must survive
		// recreation along with the first fully visible row.
		c.get().sendBroadcast(new Intent(APP + "broadcast.ERROR").putExtra(APP + "extra.ERROR_MESSAGE", "Stream failed"));
		LinearLayoutManager rows = (LinearLayoutManager) list(c.get()).getLayoutManager();
		rows.scrollToPositionWithOffset(1, 0);
		assertTrue(AppHost.await(() -> rows.findFirstCompletelyVisibleItemPosition() == 1));
		Audio245333 b = c.recreate().get();
		assertTrue(AppHost.await(() -> ((LinearLayoutManager) list(b).getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 1));
		assertEquals("Stream failed", ((TextView) b.findViewById(R.id.track_title)).getText().toString());
	}

	static void assertTint(Audio245333 a, int row, int colour) {
		assertTrue(AppHost.await(() -> list(a).findViewHolderForAdapterPosition(row) != null));
		ImageView icon = list(a).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.state);
		assertEquals(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN), icon.getColorFilter());
	}

	static void playerState(Audio245333 a, AudioService.PlayState state) {
		playlist(a).playerState = state;
		a.sendBroadcast(new Intent(APP + "broadcast.STATE_CHANGED").putExtra(APP + "extra.STATE", state.name()));
	}

	@Test
	public void stateIconIsTintedByTheRowState() {
		Audio245333 a = open().get();
		// On a fresh screen row 0 is current and idle, so it is tinted primary, and the other rows
		// grey.
		int accent = a.getResources().getColor(R.color.accent), primary = a.getResources().getColor(R.color.primary), grey = 0x8A000000;
		assertTint(a, 0, primary);
		assertTint(a, 1, grey);
		list(a).findViewHolderForAdapterPosition(1).itemView.performClick();
		// Clicking row 1 asks the service to play index 1 through the TRACK_INDEX extra.
		assertEquals(1, shadowOf(a.getApplication()).getNextStartedService().getIntExtra(APP + "extra.TRACK_INDEX", -1));
		// playerState sets the playlist's state and broadcasts it; row 1 is tinted accent while
		// playing and primary when paused, and row 0 turns grey.
		playerState(a, AudioService.PlayState.Playing);
		assertTint(a, 1, accent);
		assertTint(a, 0, grey);
		playerState(a, AudioService.PlayState.Paused);
		assertTint(a, 1, primary);
		// Once the service holds another playlist, next moves only the screen's playlist, making
		// row 2 current and primary.
		AppHost.service(AudioService.class).setPlaylist(new Playlist());
		a.findViewById(R.id.next).performClick();
		assertTint(a, 2, primary);
		assertTint(a, 1, grey);
		TintableImageView icon = list(a).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.state);
		// A null tint removes the colour filter entirely.
		icon.setTint(null, PorterDuff.Mode.SRC_IN);
		assertNull(icon.getColorFilter());
	}
}
