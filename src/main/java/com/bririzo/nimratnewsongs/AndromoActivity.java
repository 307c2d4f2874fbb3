/*
 * Subclasses supply their layout, titles and navigation facts through the abstract methods, and
 * this base class calls them at fixed points. onCreate lays out the screen as soon as the
 * platform's onCreate returns. onPostCreate then reports the theme's colorPrimary with -1 as the
 * text colour. NavigationHelper asks the package manager about each parent name in turn and stops
 * at the first one it finds.
 */
package com.bririzo.nimratnewsongs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base class of the app's screens: lays the screen out through the no-argument setContentView,
 * sets the toolbar title and hands the theme's toolbar colour to onToolbarSwatchReady once the
 * screen's own onCreate has run.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract void setContentView();

	protected abstract boolean getHandleCustomWindowColor();

	protected void onToolbarSwatchReady(int toolbarColour, int textColour) { }

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// A subclass's onCreate calls super first, so its views exist by the time the rest of that
		// subclass's onCreate looks them up.
		setContentView();
	}

	@Override
	protected void onPostCreate(Bundle bundle) {
		super.onPostCreate(bundle);
		// onPostCreate runs after the subclass's onCreate has finished; -1 as an ARGB int is
		// 0xFFFFFFFF, opaque white.
		onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
	}

	/**
	 * The inflater and the inflated flag are not consulted; the platform's own menu creation
	 * decides the result.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * title is a string resource id, which setTitle(int) looks up.
	 */
	protected void setToolbarTitle(int title) {
		setTitle(title);
	}

	public static class NavigationHelper {
		/**
		 * True when one of the classes the screen names as its parents is an activity of this app.
		 */
		public boolean isParentReachable(Activity activity, String style) {
			if (activity instanceof AndromoActivity) {
				for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
					try {
						// A name with no matching declared activity throws NameNotFoundException,
						// and the loop then tries the next name.
						activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
						return true;
					} catch (PackageManager.NameNotFoundException e) { }
				}
			}
			// Also reached for an activity of another class, or for an empty list of parent names.
			return false;
		}
	}
}
