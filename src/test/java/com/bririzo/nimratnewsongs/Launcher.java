/*
 * Runs as a plain program: main hands the one test to JUnit. The test drives the screen through
 * AppHost exactly as the other tests do, then reads back views and saved preferences for a text
 * report and draws the decor view into a bitmap. Native graphics mode makes that drawing produce
 * real pixels, and the qualifiers fix the screen size and density.
 */
package com.bririzo.nimratnewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start outside the test suite: Robolectric is the host that Android would be. It
 * resolves the launcher activity from the manifest, creates and resumes it, lets the services and
 * background work settle, prints the screen as a user sees it and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Launcher {

	public static void main(String[] args) {
		// The exit status is 0 when the run passes and 1 otherwise.
		System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws IOException {
		// Every media source reports 180000 ms, so playback needs no real audio.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first activity matching MAIN and LAUNCHER in this package, and the intent then
		// names it explicitly.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		// The binds are registered before setup, because the screen binds its services while
		// starting.
		AppHost.bindAppServices();
		Audio245333 activity = Robolectric.buildActivity(Audio245333.class, main).setup().get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		// The wait's result is not checked; the report is printed either way.
		AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
		AppHost.settle();
		View window = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getSupportActionBar().getTitle());
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("  " + AppStartTest.textOf(list.getChildAt(i)).trim());
		System.out.println("-- now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
		// Shuffle and repeat come from the screen's preferences, shown as SEQUENTIAL and OFF when
		// nothing is saved.
		System.out.println("-- " + ((TextView) activity.findViewById(R.id.time_current)).getText() + " / "
				+ ((TextView) activity.findViewById(R.id.time_total)).getText()
				+ (((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled() ? ", seek bar on" : ", seek bar off")
				+ (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? ", [play]" : ", [pause]")
				+ ", shuffle " + activity.getSharedPreferences("com.bririzo.nimratnewsongs.AudioActivity", 0).getString("PLAYLIST_MODE", "SEQUENTIAL")
				+ ", repeat " + activity.getSharedPreferences("com.bririzo.nimratnewsongs.AudioActivity", 0).getString("REPEAT_MODE", "OFF"));
		// The bitmap takes the decor view's laid-out size, which follows from the configured
		// qualifiers.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The target directory must already exist, or opening the file throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("-- screenshot: target/screen.png");
	}
}
