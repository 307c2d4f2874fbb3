/*
 * Runnable that removes dialog 3 from the given activity and shows a short no-track toast.
 */
package com.bririzo.nimratnewsongs;

import android.widget.Toast;

/** Posted when the spinner opens with no track recorded: it closes the spinner and says so. */
class NoTrackCallback implements Runnable {
	private final Audio245333 activity;

	NoTrackCallback(Audio245333 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// removeDialog also drops the dialog's saved instance, so the next showDialog(3) builds it
		// anew.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.no_track, Toast.LENGTH_SHORT).show();
	}
}
