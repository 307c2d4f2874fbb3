/*
 * A service that receives playback commands as intents and routes them to playback methods
 * inherited from AudioService. It also reports its action strings, start mode and pause mode back
 * to that base class. onStartCommand compares the intent's action against each known string and
 * calls the matching play, pause, skip, stop, rewind, URL or conditional pause/play handler. An
 * intent with an unknown action does nothing. When the player finishes preparing, the state
 * becomes Playing, the notification shows the title and the player starts. play() first rewinds a
 * track that is already playing, so a repeated play restarts it.
 */
package com.bririzo.nimratnewsongs;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.ServiceCompat;

public class SoundboardService
extends AudioService
{
	// members
	static protected final String ACTION_PLAY = "com.bririzo.nimratnewsongs.soundboard.action.PLAY";
	static protected final String ACTION_PAUSE = "com.bririzo.nimratnewsongs.soundboard.action.PAUSE";
	static protected final String ACTION_STOP = "com.bririzo.nimratnewsongs.soundboard.action.STOP";
	static protected final String ACTION_SKIP = "com.bririzo.nimratnewsongs.soundboard.action.SKIP";
	static protected final String ACTION_REWIND = "com.bririzo.nimratnewsongs.soundboard.action.REWIND";

	//!	Overrides
	@Override
	public IBinder onBind(Intent intent) {	return new LocalBinder<>(this); }	

	@Override
	public final String getPlayAction() { return ACTION_PLAY; }
	
	@Override
	public final String getPauseAction() { return ACTION_PAUSE; }
	
	@Override
	public final String getStopAction() { return ACTION_STOP; }
	
	@Override
	public final String getSkipAction() { return ACTION_SKIP; }
	
	@Override
	public final String getRewindAction() { return ACTION_REWIND; }
	
	@Override
	final int getStartMode() { return START_STICKY; }
	
	/**
	 * This is a ServiceCompat.stopForeground flag, and DETACH leaves the notification showing once
	 * the service leaves the foreground.
	 */
	@Override
	final int getPauseMode() { return ServiceCompat.STOP_FOREGROUND_DETACH; }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The system can deliver a null intent when it restarts the service, so this check keeps
		// getAction from being called on null.
		if(intent!=null) {
			String action = intent.getAction();
			
			// Calling equals on the constant means a null action just matches nothing.
			if (ACTION_PLAY.equals(action))
				play(intent);
			else if (ACTION_PAUSE.equals(action))
				pause(true);
			else if (ACTION_SKIP.equals(action))
				skip(); 
			else if (ACTION_STOP.equals(action))
				stop();
			else if (ACTION_REWIND.equals(action))
				rewind();
			else if ("com.bririzo.nimratnewsongs.soundboard.action.URL".equals(action)) 
				handleUrl(intent);
			
			// called to pause audio if it is currently playing
			else if("com.bririzo.nimratnewsongs.soundboard.action.PAUSE_IF_PLAYING".equals(action))
				pauseIfPlaying();
			else if("com.bririzo.nimratnewsongs.soundboard.action.PLAY_IF_PAUSED".equals(action))
				playIfPaused(intent);
		
			
		}

		// START_NOT_STICKY tells the system not to recreate the service after killing it unless
		// intents are still pending.
		return START_NOT_STICKY; 
	}
	
	@Override
	protected final void onError(final String id) { }
	@Override
	protected final void onStart() { }
	@Override
	protected final void onComplete() { }
	@Override
	protected final void onProgress(final String id, final long progress) { }
	@Override
	protected final void onStopped() { }
	@Override
	protected final void onReset() { }

	/**
	 * Called by MediaPlayer when asynchronous preparation completes, which is when playback can
	 * actually begin.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		
		// update play state
		setPlayState(PlayState.Playing);
		// update UI
		updateNotification(getCurrentTitle()  + " (" + this.getString(R.string.audio_notification_playing) + ")");
		// invoke background play
		startPlayer();
	}
	
	// utility overrides
	@Override
	final void updateState() {
		// Focus is requested only if it isn't held yet and a focus helper exists. A refused
		// request leaves mStatus unchanged, so the next call tries again.
		if(mStatus!=AudioStatus.Focused && mFocus!=null)
			if(mFocus.requestFocus(AudioManager.STREAM_MUSIC))
				mStatus = AudioStatus.Focused;
	}

	@Override
	final void play(final Intent intent) {   

		// restart from the beginning if already playing
		if(mPlayState==PlayState.Playing)
			if(mPlayer!=null)
				if(mPlayer.canPerform(ManagedMediaPlayer.PlaybackCommand.SEEK_TO))
					mPlayer.seekTo(0);
		
		// start playing
		super.play(intent);
	}
}
