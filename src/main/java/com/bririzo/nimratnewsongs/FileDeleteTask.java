/*
 * An AsyncTask that deletes one path off the main thread and reports File.delete's result back on
 * the main thread.
 */
package com.bririzo.nimratnewsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path it is executed with in the background, then tells its callback whether the
 * file is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onDeleteFinished(boolean deleted);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only paths[0] is used; delete gives false for a missing path or a non-empty folder as
		// well as for a failure.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleteFinished(deleted);
	}
}
