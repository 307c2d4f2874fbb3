/*
 * Checks that the package's launcher intent opens Audio245333 and that its list ends up with the
 * four sample tracks in order, each row's titles found by collecting the text of every TextView in
 * it.
 */
package com.bririzo.nimratnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherIntentOpensTheScreenWithTheSampleTitles() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.bririzo.nimratnewsongs");
		assertEquals(Audio245333.class.getName(), launch.getComponent().getClassName());
		// The binds have to be registered before setup, because the screen binds the player and
		// the cache while it starts.
		AppHost.bindAppServices();
		ActivityController<Audio245333> controller = Robolectric.buildActivity(Audio245333.class, launch).setup();
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		// The adapter is filled asynchronously, so the test waits up to 5 s for four items.
		assertTrue(AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4));
		// A measure and layout pass creates the row views; without it,
		// findViewHolderForAdapterPosition has no holders to return.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		String[] titles = { "Morning Tone", "Evening Tone", "Remote Song", "Live Radio" };
		for (int i = 0; i < titles.length; i++) {
			RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
			assertTrue(row.itemView.toString(), textOf(row.itemView).contains(titles[i]));
		}
	}

	/**
	 * Depth-first: a TextView gives its text, a ViewGroup gives its children's texts each followed
	 * by a space, and any other view gives an empty string.
	 */
	static String textOf(android.view.View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		StringBuilder text = new StringBuilder();
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				text.append(textOf(((android.view.ViewGroup) view).getChildAt(i))).append(' ');
		return text.toString();
	}
}
