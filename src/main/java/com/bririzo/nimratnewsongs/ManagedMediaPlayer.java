/*
 * Wraps MediaPlayer's prepared and error listeners so that a flag follows preparation: it is set
 * when preparation finishes and cleared on error, reset and release.
 */
package com.bririzo.nimratnewsongs;

import android.media.MediaPlayer;

/**
 * A MediaPlayer that knows whether it is prepared, so a caller can ask before a command that
 * needs it instead of meeting an IllegalStateException.
 */
class ManagedMediaPlayer extends MediaPlayer {
	/**
	 * Only seeking is modelled as a command.
	 */
	enum PlaybackCommand { SEEK_TO }

	private boolean prepared;

	/** Seeking (and reading position and duration) needs a prepared player, until it is reset. */
	boolean canPerform(PlaybackCommand command) { return prepared; }

	@Override
	public void setOnPreparedListener(final OnPreparedListener listener) {
		// The flag is set before the caller's listener runs, so a seek made inside onPrepared is
		// already allowed.
		super.setOnPreparedListener(mp -> {
			prepared = true;
			listener.onPrepared(mp);
		});
	}

	@Override
	public void setOnErrorListener(final OnErrorListener listener) {
		// Cleared first, because a player in the error state needs a reset before use; the
		// caller's return value is passed through unchanged.
		super.setOnErrorListener((mp, what, extra) -> {
			prepared = false;
			return listener.onError(mp, what, extra);
		});
	}

	@Override
	public void reset() {
		// Cleared before the player resets, so canPerform never reports true for a reset player.
		prepared = false;
		super.reset();
	}

	@Override
	public void release() {
		prepared = false;
		super.release();
	}
}
