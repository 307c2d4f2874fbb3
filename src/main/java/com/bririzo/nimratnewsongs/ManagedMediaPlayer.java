package com.bririzo.nimratnewsongs;

import android.media.MediaPlayer;

// SKELETON: issue 4 fills this in.
class ManagedMediaPlayer extends MediaPlayer {
	enum PlaybackCommand { SEEK_TO }

	boolean canPerform(PlaybackCommand command) { return false; }
}
