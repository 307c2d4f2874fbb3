/*
 * Wraps AudioManager's focus calls for AudioService and is itself the focus listener, so a request
 * and its abandon refer to the same registration. Gaining focus back is ignored; playback resumes
 * only through a later play.
 */
package com.bririzo.nimratnewsongs;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the system for audio focus on behalf of a service and gives it back. A loss of focus
 * pauses the service and marks it unfocused, so its next play asks again.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	private final AudioService service;
	private final AudioManager manager;

	AudioFocusHelper(AudioService service) {
		this.service = service;
		manager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	/** True when the system granted focus. */
	boolean requestFocus(int streamType) {
		// AUDIOFOCUS_GAIN asks for focus of no set length; this listener object identifies the
		// request.
		return manager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	void abandonFocus() {
		// Passing the same listener drops the request made in requestFocus.
		manager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// The loss constants are negative: for good, for a while, or for a while at low volume.
		if (focusChange < 0) {
			// NoFocus is set before the pause, so when pause reaches setPlayState, updateState
			// finds no focus to give back and skips abandonFocus.
			service.mStatus = AudioStatus.NoFocus;
			service.pauseIfPlaying();
		}
	}
}
