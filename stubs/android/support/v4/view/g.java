package android.support.v4.view;

import android.view.MenuItem;

import com.bririzo.nimratnewsongs.R;

/**
 * Stand-in for the shrunk name of the support library's menu-item helper that the screen calls:
 * it puts an indeterminate progress on an item and takes it away through the served
 * MenuItemCompat.
 */
public class g {

	public static void b(MenuItem item) { MenuItemCompat.setActionView(item, R.layout.refresh_progress); }

	public static void a(MenuItem item) { MenuItemCompat.setActionView(item, null); }
}
