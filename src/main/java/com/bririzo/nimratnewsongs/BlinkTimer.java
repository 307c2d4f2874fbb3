/*
 * Holds a Runnable that reposts itself on a Handler bound to the creating thread's Looper. Callers
 * set running and post runnable themselves; clearing running stops it after its next run.
 */
package com.bririzo.nimratnewsongs;

import android.os.Handler;

/**
 * While running, its runnable runs the given task and posts itself again every interval.
 */
final class BlinkTimer {
	final Handler handler = new Handler();
	final long interval = 500L;
	boolean running;
	final Runnable runnable;

	BlinkTimer(final Runnable task) {
		runnable = new Runnable() {
			@Override
			public void run() {
				task.run();
				if (running)
					handler.postDelayed(this, interval);
			}
		};
	}
}
