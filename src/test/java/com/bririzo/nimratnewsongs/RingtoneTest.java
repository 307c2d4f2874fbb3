/*
 * Tests setting a track as ringtone, notification sound or alarm from Audio245333's row menu. open
 * mounts external storage, binds services, waits for the four rows and checks that system settings
 * are writable. pick then calls onContextItemSelected directly with a menu item whose group
 * chooses the sound type and whose id is the row. Tests grant or withhold WRITE_EXTERNAL_STORAGE
 * to reach the copy path, the refusals and the permission flow, and nothingSet checks that no
 * audio row reached the media store.
 */
package com.bririzo.nimratnewsongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	private final Application app = RuntimeEnvironment.getApplication();

	private Audio245333 open() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppHost.bindAppServices();
		Audio245333 activity = Robolectric.buildActivity(Audio245333.class).setup().get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertTrue(AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4));
		// The tests rely on writing system settings being allowed from the start.
		assertTrue(Settings.System.canWrite(activity));
		return activity;
	}

	/** Picks group 1 ringtone, 2 notification or 3 alarm on a row's menu. */
	private static void pick(Audio245333 activity, int group, int index) {
		// The item id carries the row, as the row menus' entries do, so no long-press dialog is
		// needed.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
	}

	/** Nothing was copied and registered as a ringtone, notification or alarm. */
	private boolean nothingSet() {
		AppHost.settle();
		// An empty external audio table means no track was copied and registered.
		try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			return rows.getCount() == 0;
		}
	}

	@Test
	public void ringtoneFromTheRowMenuIsTheCopiedTrack() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		pick(open(), 1, 0);
		// The copy and registration finish later than the pick, so the test waits for the default
		// ringtone to be set.
		assertTrue(AppHost.await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null));
		Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		try (Cursor row = app.getContentResolver().query(set, new String[] { MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE }, null, null, null)) {
			assertTrue(row.moveToFirst());
			// The copy must land in a Ringtones folder under the track's file name and be flagged
			// as a ringtone; the path is the failure message.
			assertTrue(row.getString(0), row.getString(0).contains("/Ringtones/tone_a"));
			assertEquals(1, row.getInt(1));
		}
		try (InputStream asset = app.getAssets().open("tone_a.wav"); InputStream copy = app.getContentResolver().openInputStream(set)) {
			// The copied bytes must equal the tone_a.wav asset.
			assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
		}
	}

	@Test
	public void setTrackAsRefusesLiveStreamsAndMissingStorage() {
		shadowOf(app).grantPermissions(STORAGE);
		Audio245333 activity = open();
		// Row 3 holds a live stream, which cannot be copied, so only a toast follows.
		pick(activity, 1, 3);
		assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With storage unmounted, group 2 produces a toast that names the notification sound.
		pick(activity, 2, 0);
		assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
		assertTrue(nothingSet());
	}

	@Test
	public void deniedOrDeclinedStoragePermissionSetsNothing() {
		Audio245333 activity = open();
		// No rationale: the system is asked, and refuses.
		pick(activity, 1, 0);
		// Without the permission and without a rationale, the system is asked directly, with the
		// group, here 1, as the request code.
		assertArrayEquals(new String[] { STORAGE }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(1, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(nothingSet());
		// With a rationale, its negative button drops the request: a later grant finds no track.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		pick(activity, 3, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling lets the dialog's click handling finish before the permission result is
		// delivered.
		shadowOf(Looper.getMainLooper()).idle();
		activity.onRequestPermissionsResult(3, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
		assertTrue(nothingSet());
	}
}
