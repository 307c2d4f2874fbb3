/*
 * Drives the player screen end to end under Robolectric. The setup makes every media source report
 * AudioServiceTest.LENGTH as its duration, binds the app's services through AppHost, opens
 * Audio245333, waits for its four-row list and keeps the AudioService instance. The helpers click
 * buttons or rows and then call AppHost.settle, so each assertion sees the service and the screen
 * after the click's work has run. The tests check the play, pause and stop controls, the prev and
 * next buttons against whichever playlist the service holds, and seeking with the seek bar.
 */
package com.bririzo.nimratnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {
	Audio245333 screen;
	AudioService service;

	@Before
	public void open() {
		// A fixed duration makes the seek bar maximum and the "1:23" total time predictable.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(AudioServiceTest.LENGTH, 0));
		AppHost.bindAppServices();
		screen = Robolectric.buildActivity(Audio245333.class).setup().get();
		RecyclerView list = screen.findViewById(R.id.recycler);
		// The rows must be loaded before any test taps them, or tap would find no view holder.
		assertTrue(AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4));
		service = AppHost.service(AudioService.class);
	}

	View view(int id) {
		return screen.findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	void click(int id) {
		view(id).performClick();
		AppHost.settle();
	}

	void tap(int row) {
		RecyclerView list = (RecyclerView) view(R.id.recycler);
		// Laying out the list at 1000 by 1000 creates the row view holders; without it
		// findViewHolderForAdapterPosition returns null.
		list.layout(0, 0, 1000, 1000);
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		AppHost.settle();
	}

	@Test
	public void playingShowsPauseTitleAndTimesThenPauseBlinksAndStopStops() {
		// The returned list is expected to fill with the STATE extra of each STATE_CHANGED
		// broadcast, so the tap can be checked to pass through Preparing to Playing in that order.
		List<String> states = AudioServiceTest.record("STATE_CHANGED", "STATE");
		tap(1);
		assertEquals(Arrays.asList("Preparing", "Playing"), states);
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals("Evening Tone", text(R.id.track_title));
		assertEquals(AudioServiceTest.LENGTH, ((SeekBar) view(R.id.seekbar)).getMax());
		assertEquals("1:23", text(R.id.time_total));
		assertEquals("0:00", text(R.id.time_current));
		click(R.id.pause);
		assertTrue(service.isPaused() && view(R.id.play).getVisibility() == View.VISIBLE);
		// Advancing the main looper 600 ms while paused is expected to hide the current time, the
		// blink of the paused clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
		shadowOf(screen).clickMenuItem(R.id.stop);
		AppHost.settle();
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
		// After a stop, play starts row 1 again, whose title is Evening Tone.
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("Evening Tone", service.getNowPlayingText());
	}

	@Test
	public void prevAndNextMoveTheServiceOnlyWhileItHasThisPlaylist() {
		Playlist other = new Playlist.PlaylistExpander("other", "Other").build();
		// The service is handed a playlist the screen does not show, so the screen's next must
		// leave the service stopped on that playlist.
		service.setPlaylist(other);
		click(R.id.next);
		assertTrue(service.getPlaylist() == other && service.isStopped());
		// Instead the screen's own playlist moves from row 0 to row 1.
		assertEquals(1, ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).playlist.getCurrentIndex());
		// Tapping row 1 gives the service this playlist; from then on next goes to row 2 and two
		// prevs go back to row 0.
		tap(1);
		click(R.id.next);
		assertTrue(service.isPlaying());
		assertEquals("Remote Song", service.getNowPlayingText());
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Morning Tone", service.getNowPlayingText());
		assertEquals("Morning Tone", text(R.id.track_title));
	}

	@Test
	public void draggingTheSeekBarSeeksTheService() {
		tap(0);
		SeekBar bar = (SeekBar) view(R.id.seekbar);
		// Measuring and laying out the bar 1000 px wide gives it a width, so touch x positions map
		// onto progress.
		bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, 1000, 50);
		long now = SystemClock.uptimeMillis();
		// Pressing at x 100 and dragging to 500 on a 1000 px bar should land near half of the
		// maximum.
		for (int[] touch : new int[][] { { MotionEvent.ACTION_DOWN, 100 }, { MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_MOVE, 500 }, { MotionEvent.ACTION_UP, 500 } })
			bar.dispatchTouchEvent(MotionEvent.obtain(now, now, touch[0], touch[1], 25, 0));
		AppHost.settle();
		int position = service.getCurrentPosition();
		// Accepting anything between one and two thirds of LENGTH leaves room for the bar's
		// padding; the position is the failure message.
		assertTrue(String.valueOf(position), position > AudioServiceTest.LENGTH / 3 && position < AudioServiceTest.LENGTH * 2 / 3);
		// The current time text must follow the bar's progress.
		assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
	}
}
