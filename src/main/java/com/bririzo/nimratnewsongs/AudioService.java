package com.bririzo.nimratnewsongs;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

// SKELETON: issue 4 fills this in.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
	enum PlayState { Preparing, Playing, Paused, Stopped }

	int retryCount;
	AudioStatus mStatus = AudioStatus.NoFocus;
	AudioFocusHelper mFocus;
	PlayState mPlayState = PlayState.Stopped;
	ManagedMediaPlayer mPlayer;
	private Playlist playlist;

	@Override
	public IBinder onBind(Intent intent) { return new LocalBinder<>(this); }

	public String getPlayAction() { return "com.bririzo.nimratnewsongs.audio.action.PLAY"; }
	public String getPauseAction() { return "com.bririzo.nimratnewsongs.audio.action.PAUSE"; }
	public String getStopAction() { return "com.bririzo.nimratnewsongs.audio.action.STOP"; }
	public String getSkipAction() { return "com.bririzo.nimratnewsongs.audio.action.SKIP"; }
	public String getRewindAction() { return "com.bririzo.nimratnewsongs.audio.action.REWIND"; }
	int getStartMode() { return 0; }
	int getPauseMode() { return 0; }

	protected void onError(String id) { }
	protected void onStart() { }
	protected void onComplete() { }
	protected void onProgress(String id, long progress) { }
	protected void onStopped() { }
	protected void onReset() { }

	@Override
	public void onPrepared(MediaPlayer mp) { }

	void setPlayState(PlayState state) { mPlayState = state; }
	void updateNotification(String text) { }
	String getCurrentTitle() { return ""; }
	void startPlayer() { }
	void updateState() { }
	void play(Intent intent) { }
	void pause(boolean fromUser) { }
	void skip() { }
	void stop() { }
	void rewind() { }
	void handleUrl(Intent intent) { }
	void pauseIfPlaying() { }
	void playIfPaused(Intent intent) { }

	PlayState getPlayState() { return mPlayState; }
	Playlist getPlaylist() { return playlist; }
	void setPlaylist(Playlist playlist) { this.playlist = playlist; }
	void setAutoPlay(boolean autoPlay) { }
	boolean isPrepared() { return false; }
	boolean isPlaying() { return mPlayState == PlayState.Playing; }
	boolean isPaused() { return mPlayState == PlayState.Paused; }
	boolean isStopped() { return mPlayState == PlayState.Stopped; }
	boolean isStreaming() { return false; }
	int getCurrentPosition() { return -1; }
	int getDuration() { return -1; }
	void seekTo(int ms) { }
	AudioItem getCurrentItem() { return playlist == null ? null : playlist.getCurrentItem(); }
	String getNowPlayingText() { return ""; }
	void setRepeatMode(Playlist.RepeatMode mode) { }
	Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
	Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
}
