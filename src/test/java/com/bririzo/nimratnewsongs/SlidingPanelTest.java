/*
 * Checks SlidingPanel, a view that hides by fading. With a duration attribute of 2000 ms, hide
 * leaves it visible at first; once the main looper has run the fade, it is GONE and at least 2000
 * ms have passed. The panel's state is then saved under id 7, passed through a Parcel, and
 * restored into a new panel built without attributes, which must come back GONE.
 */
package com.bririzo.nimratnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {

	@Test
	public void hideFadesForTheDurationToGoneAndTheVisibilitySurvivesSaveAndRestore() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "2000").build());
		// saveHierarchyState keys the panel's state by its id, and the restored panel must use the
		// same id to find it.
		panel.setId(7);
		activity.setContentView(panel);
		long start = SystemClock.uptimeMillis();
		panel.hide();
		assertEquals(View.VISIBLE, panel.getVisibility());
		shadowOf(Looper.getMainLooper()).idle(); // runs the fade's frames, moving the clock along
		assertEquals(View.GONE, panel.getVisibility());
		assertTrue(SystemClock.uptimeMillis() - start >= 2000);

		SparseArray<Parcelable> states = new SparseArray<>();
		panel.saveHierarchyState(states);
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(states.get(7), 0);
		// Rewinding and reading the parcel checks that the saved state survives marshalling, not
		// only an in-memory copy.
		parcel.setDataPosition(0);
		states.put(7, parcel.readParcelable(SlidingPanel.class.getClassLoader()));
		SlidingPanel restored = new SlidingPanel(activity, null);
		restored.setId(7);
		restored.restoreHierarchyState(states);
		assertEquals(View.GONE, restored.getVisibility());
	}
}
