/*
 * Drives one ManagedMediaPlayer for the current Playlist entry. Commands arrive as actions in
 * onStartCommand. prepare resets or creates the player and gives it an asset descriptor, a
 * downloaded file or the URI; prepareAsync then leads to onPrepared, which starts playback.
 * Completion moves the playlist on, and errors go through fail to stop. setPlayState is the one
 * place that records state, copies it to the playlist, adjusts audio focus through updateState and
 * broadcasts it. At creation the service binds AudioCacheService, so downloaded tracks play from
 * disk; the protected hooks let subclasses react.
 */
package com.bririzo.nimratnewsongs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ServiceCompat;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * Plays the tracks of a playlist, one at a time, started by intents and read by bound screens.
 * Every change of state, track, text or position goes out as a broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Preparing lasts from prepareAsync until onPrepared; the service is also Stopped before its
	 * first track.
	 */
	enum PlayState { Preparing, Playing, Paused, Stopped }

	/**
	 * Prefix of every intent extra the service reads or sends.
	 */
	private static final String EXTRA = "com.bririzo.nimratnewsongs.extra.";
	private static final String CHANNEL = "playback";

	int retryCount;
	/**
	 * Also written by AudioFocusHelper when focus is lost.
	 */
	AudioStatus mStatus = AudioStatus.NoFocus;
	AudioFocusHelper mFocus;
	/**
	 * Written only by setPlayState, which keeps the playlist and the broadcasts in step.
	 */
	PlayState mPlayState = PlayState.Stopped;
	/**
	 * Created by the first prepare and reused after that; null until then, so callers check it
	 * directly or through isPrepared.
	 */
	ManagedMediaPlayer mPlayer;
	private Playlist playlist;
	/** The track the player was last given; null once stopped. */
	private AudioItem loaded;
	/**
	 * Taken from PLAY intents and sent with every STATE_CHANGED broadcast; an intent without the
	 * extra keeps the last value.
	 */
	private int playerType;
	/** The screen's cache, bound as the screen binds it: a track downloaded there plays from its file. */
	private AudioCacheService audioCacheService;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Until this runs, getDownloadedPath returns null and every non-asset track streams.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Downloaded tracks stream again until a new connection arrives.
			audioCacheService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mFocus = new AudioFocusHelper(this);
		// BIND_AUTO_CREATE creates the cache service if needed and keeps it alive while bound.
		bindService(new Intent("com.bririzo.nimratnewsongs.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		// release frees the player's native resources; the player must not be used after this.
		if (mPlayer != null)
			mPlayer.release();
		// Pairs with the bindService in onCreate; unbinding a connection that is not bound would
		// throw.
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) { return new LocalBinder<>(this); }

	/** A subclass with actions of its own answers through them. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action changes nothing and only returns the start mode.
		String action = intent == null ? null : intent.getAction();
		if (getPlayAction().equals(action))
			play(intent);
		else if (getPauseAction().equals(action))
			pause(true);
		else if (getStopAction().equals(action))
			stop();
		else if (getSkipAction().equals(action))
			skip();
		else if (getRewindAction().equals(action))
			rewind();
		// START_NOT_STICKY by default: a killed service is not restarted just to get a null
		// intent.
		return getStartMode();
	}

	public String getPlayAction() { return "com.bririzo.nimratnewsongs.audio.action.PLAY"; }
	public String getPauseAction() { return "com.bririzo.nimratnewsongs.audio.action.PAUSE"; }
	public String getStopAction() { return "com.bririzo.nimratnewsongs.audio.action.STOP"; }
	public String getSkipAction() { return "com.bririzo.nimratnewsongs.audio.action.SKIP"; }
	public String getRewindAction() { return "com.bririzo.nimratnewsongs.audio.action.REWIND"; }
	/** What onStartCommand returns. */
	int getStartMode() { return START_NOT_STICKY; }
	/** How a pause leaves the foreground: the notification goes with it here. */
	int getPauseMode() { return ServiceCompat.STOP_FOREGROUND_REMOVE; }

	// Called when a track fails, starts, ends, is sought, stops, and when the player is reset.
	protected void onError(String id) { }
	protected void onStart() { }
	protected void onComplete() { }
	protected void onProgress(String id, long progress) { }
	protected void onStopped() { }
	protected void onReset() { }

	@Override
	public void onPrepared(MediaPlayer mp) {
		// State comes first, so updateState requests focus before the player starts; the
		// notification puts the service in the foreground.
		setPlayState(PlayState.Playing);
		updateNotification(getNowPlayingText());
		// Also reached to resume a paused player, which is still prepared.
		startPlayer();
	}

	/** At a track's end the playlist moves on by its repeat and shuffle modes, or playback stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		onComplete();
		// When next gives false, stop resets the player and ends the service.
		if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC))
			prepare();
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		fail();
		return true;
	}

	void setPlayState(PlayState state) {
		mPlayState = state;
		// The playlist keeps its own copy of the state.
		if (playlist != null)
			playlist.playerState = state;
		// Focus follows each new state before the broadcast goes out.
		updateState();
		sendBroadcast(event("STATE_CHANGED").putExtra(EXTRA + "STATE", state.name()).putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	/** Shows the playing notification and keeps the service in the foreground. */
	void updateNotification(String text) {
		// Channels exist from API 26 on; creating one again with the same id keeps the existing
		// channel.
		if (Build.VERSION.SDK_INT >= 26)
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL, getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW));
		// Id 1 every time, so each call replaces the one notification rather than adding another.
		startForeground(1, new NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_play)
				.setContentTitle(getString(R.string.app_name)).setContentText(text).setOngoing(true).build());
	}

	/** The current track's title, or its URI when it has none. */
	String getCurrentTitle() {
		AudioItem item = getCurrentItem();
		if (item == null)
			return "";
		return item.title != null && item.title.length() > 0 ? item.title : item.uri;
	}

	void startPlayer() {
		// Callers make sure the player is prepared first; start is invalid on a player that is
		// not.
		mPlayer.start();
		onStart();
	}

	/** Audio focus is held while playing and kept across a change of track. */
	void updateState() {
		if (mPlayState == PlayState.Playing) {
			// A refused request leaves mStatus at NoFocus, so the next Playing state asks again.
			if (mStatus != AudioStatus.Focused && mFocus.requestFocus(AudioManager.STREAM_MUSIC))
				mStatus = AudioStatus.Focused;
		} else if (mPlayState != PlayState.Preparing && mStatus == AudioStatus.Focused) {
			mFocus.abandonFocus();
			mStatus = AudioStatus.NoFocus;
		}
	}

	/**
	 * Plays the intent's TRACK_INDEX, or the current track without a valid one. The track already
	 * loaded carries on when playing or preparing, and resumes when paused: a paused player is
	 * prepared, so resuming takes onPrepared's steps.
	 */
	void play(Intent intent) {
		// Without the extra, the previous player type stays.
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		// -1 stands for no index given; an index the playlist rejects is ignored too, and the
		// current track stays.
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		if (playlist != null && playlist.isValidIndex(index))
			playlist.setCurrentIndex(index);
		AudioItem item = getCurrentItem();
		// No playlist, or no current track: nothing to play.
		if (item == null)
			return;
		// equals rather than sameTrack, so any field that differs counts as a new track; after
		// stop, loaded is null, so even the same track is prepared afresh.
		if (!item.equals(loaded))
			prepare();
		else if (mPlayState == PlayState.Paused)
			onPrepared(mPlayer);
	}

	/** The user's pause also resumes a paused track; other pauses only pause. */
	void pause(boolean fromUser) {
		if (mPlayState == PlayState.Playing) {
			mPlayer.pause();
			// How the service leaves the foreground comes from getPauseMode, which a subclass can
			// override.
			ServiceCompat.stopForeground(this, getPauseMode());
			setPlayState(PlayState.Paused);
		} else if (fromUser && mPlayState == PlayState.Paused)
			onPrepared(mPlayer);
	}

	void skip() {
		// A MANUAL advance; if there is no next track, the current one carries on.
		if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL))
			prepare();
	}

	void stop() {
		// Cleared first, so a later play reloads even the same track.
		loaded = null;
		if (mPlayer != null) {
			// reset returns the player to idle; the same object is reused by the next prepare.
			mPlayer.reset();
			onReset();
		}
		// Always removes the notification, whatever getPauseMode gives.
		ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
		setPlayState(PlayState.Stopped);
		onStopped();
		// The service ends once no client is bound, and onDestroy then releases the player.
		stopSelf();
	}

	void rewind() {
		// When previous gives false, playback is left as it is.
		if (playlist != null && playlist.previous())
			prepare();
	}

	/** Plays the audio at the intent's data URL, as a playlist of that one track. */
	void handleUrl(Intent intent) {
		AudioItem.Builder builder = new AudioItem.Builder();
		// As a REMOTE_FILE, the track plays from the cache's file once one is downloaded.
		builder.uri = intent.getDataString();
		builder.type = AudioItem.Type.REMOTE_FILE;
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(builder.uri, null);
		// The expander's items are replaced by the single track before build.
		expander.items = Collections.singletonList(builder.build());
		// Replaces any current playlist; prepare then loads its current item.
		setPlaylist(expander.build());
		prepare();
	}

	void pauseIfPlaying() {
		// Not from the user, so a track that is already paused stays paused.
		pause(false);
	}

	void playIfPaused(Intent intent) {
		// Only a paused service acts on this; when playing or stopped, the intent is ignored.
		if (mPlayState == PlayState.Paused)
			play(intent);
	}

	/** Loads the current track into the player; onPrepared starts it. */
	private void prepare() {
		// loaded is set before anything can fail, so fail can report this track's URI.
		AudioItem item = loaded = getCurrentItem();
		if (mPlayer == null) {
			mPlayer = new ManagedMediaPlayer();
			mPlayer.setOnPreparedListener(this);
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnErrorListener(this);
		} else {
			// setDataSource works only on an idle player, hence the reset first.
			mPlayer.reset();
			onReset();
		}
		// Listeners hear of the new track and its text before the Preparing state is sent.
		sendBroadcast(event("TRACK_CHANGED"));
		sendBroadcast(event("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		// Preparing keeps any focus held while the track loads.
		setPlayState(PlayState.Preparing);
		try {
			if (item.isAsset()) {
				// Assets are relative to the playlist folder when it has one, as for track info.
				String folder = playlist.folder;
				// Folder "songs" and uri "a.mp3" open "songs/a.mp3"; with a null or empty folder,
				// uri is opened as it is.
				AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
				mPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer lets the caller close the descriptor once setDataSource has
				// returned.
				fd.close();
			} else {
				String file = getDownloadedPath(item);
				// A downloaded file plays from disk; otherwise the URI is streamed.
				mPlayer.setDataSource(file != null ? file : item.uri);
			}
			// Asynchronous, so a network source does not block the main thread; onPrepared or
			// onError follows.
			mPlayer.prepareAsync();
		} catch (IOException e) {
			// A missing asset throws FileNotFoundException, an IOException, and so also ends here.
			fail();
		}
	}

	/** Stops, then reports the failed track. */
	private void fail() {
		// Read before stop sets loaded to null.
		String uri = loaded == null ? null : loaded.uri;
		String message = getString(R.string.audio_error_playing, getCurrentTitle());
		stop();
		// ERROR follows the Stopped broadcast that stop sent.
		sendBroadcast(event("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
		onError(uri);
	}

	private static Intent event(String name) {
		// Every event shares this action prefix and the DEFAULT category.
		return new Intent("com.bririzo.nimratnewsongs.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	PlayState getPlayState() { return mPlayState; }
	Playlist getPlaylist() { return playlist; }
	/**
	 * Does not prepare anything; a play command or another command must follow.
	 */
	void setPlaylist(Playlist playlist) { this.playlist = playlist; }
	/** Every caller turns auto-play off, and the service has no auto-play to turn on. */
	void setAutoPlay(boolean autoPlay) { }
	/**
	 * Judged by whether the player currently accepts SEEK_TO.
	 */
	boolean isPrepared() { return mPlayer != null && mPlayer.canPerform(ManagedMediaPlayer.PlaybackCommand.SEEK_TO); }
	boolean isPlaying() { return mPlayState == PlayState.Playing; }
	boolean isPaused() { return mPlayState == PlayState.Paused; }
	boolean isStopped() { return mPlayState == PlayState.Stopped; }
	/** Anything but an asset or a downloaded file comes over the network. */
	boolean isStreaming() {
		AudioItem item = getCurrentItem();
		return item != null && !item.isAsset() && getDownloadedPath(item) == null;
	}

	/** The file of a track that the cache holds as downloaded, while it exists; else null. */
	private String getDownloadedPath(AudioItem item) {
		// Both the bound cache and its downloaded flag are needed, and the cache is keyed by the
		// track's uri as it stands.
		if (audioCacheService == null || !audioCacheService.getItem(item.uri).downloaded)
			return null;
		String path = audioCacheService.getFilePath(item.uri);
		return new File(path).exists() ? path : null;
	}
	/**
	 * -1 while no prepared player exists.
	 */
	int getCurrentPosition() { return isPrepared() ? mPlayer.getCurrentPosition() : -1; }
	int getDuration() { return isPrepared() ? mPlayer.getDuration() : -1; }

	void seekTo(int ms) {
		if (isPrepared()) {
			mPlayer.seekTo(ms);
			// The broadcast and the hook happen only when a seek was actually issued.
			sendBroadcast(event("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
			onProgress(loaded.uri, ms);
		}
	}

	AudioItem getCurrentItem() { return playlist == null ? null : playlist.getCurrentItem(); }
	String getNowPlayingText() { return getCurrentTitle(); }
	void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null)
			playlist.repeatMode = mode;
	}
	Playlist.RepeatMode getRepeatMode() { return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode; }
	/**
	 * The defaults match the no-playlist case: OFF and SEQUENTIAL.
	 */
	Playlist.ShuffleMode getShuffleMode() { return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode; }
}
