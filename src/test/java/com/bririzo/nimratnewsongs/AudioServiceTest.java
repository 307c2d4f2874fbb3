/*
 * Tests AudioService and SoundboardService through the intents they accept, with Robolectric's
 * shadow media player standing in for playback and every source reported as LENGTH ms long. Each
 * send starts a service with an action and an optional track index or data URI, then settles, so
 * the assertions see the state after all resulting work. record listens for the services'
 * broadcasts, and finishTrack moves the main looper's clock past a track's end to drive
 * completion. The cases cover focus and notification, the soundboard's conditional actions, repeat
 * modes, pause and resume, and failing sources.
 */
package com.bririzo.nimratnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * 83000 ms, that is 1:23 of fake audio per source.
	 */
	static final int LENGTH = 83000;
	static final String AUDIO = "com.bririzo.nimratnewsongs.audio.action.", BOARD = "com.bririzo.nimratnewsongs.soundboard.action.";
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void media() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
	}

	/** The values of one extra of one broadcast, in order. */
	static List<String> record(String broadcast, String extra) {
		List<String> seen = new ArrayList<>();
		// Adding DEFAULT lets broadcasts that carry that category match, since a filter must hold
		// every category the intent has.
		IntentFilter filter = new IntentFilter("com.bririzo.nimratnewsongs.broadcast." + broadcast);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// String.valueOf turns a missing extra into "null" rather than failing, and lets
				// numbers and enums compare as text.
				seen.add(String.valueOf(intent.getExtras().get("com.bririzo.nimratnewsongs.extra." + extra)));
			}
		}, filter);
		// The list fills as broadcasts arrive, so callers read it after settling.
		return seen;
	}

	static void finishTrack() {
		// Advancing the clock 10 ms past LENGTH lets the shadow player reach the end and fire
		// completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 10));
	}

	Playlist sample(String... extraFiles) {
		// With no arguments, the sample is the app's own four tracks from its resources.
		String[] files = app.getResources().getStringArray(R.array.Audio245333_track_files);
		String[] titles = app.getResources().getStringArray(R.array.Audio245333_track_titles);
		String[] types = app.getResources().getStringArray(R.array.Audio245333_track_types);
		if (extraFiles.length > 0) {
			// Given files replace the resources, each serving as its own title, typed REMOTE_FILE
			// for http URLs and ASSET otherwise.
			files = extraFiles;
			titles = extraFiles;
			types = new String[files.length];
			for (int i = 0; i < files.length; i++)
				types[i] = files[i].startsWith("http") ? "REMOTE_FILE" : "ASSET";
		}
		return new Playlist.PlaylistExpander("sample", "Sample").setResources(files, titles, titles, types).build();
	}

	<S extends AudioService> S service(Class<S> type, Playlist playlist) {
		// This is the same instance AppHost hands out, so intents sent later reach the playlist
		// set here.
		S service = AppHost.service(type);
		service.setPlaylist(playlist);
		return service;
	}

	void send(Class<? extends Service> type, String action) {
		// -1 means no track index, and there is no data URI.
		send(type, action, -1, null);
	}

	void send(Class<? extends Service> type, String action, int index, Uri data) {
		app.startService(new Intent(action, data, app, type).putExtra("com.bririzo.nimratnewsongs.extra.TRACK_INDEX", index));
		// Settling after each start makes every assertion see the service's state once the
		// intent's effects are over.
		AppHost.settle();
	}

	@Test
	public void serviceByIntentsPlaysPausesStopsAndMovesWithFocusAndNotification() {
		AudioService s = service(AudioService.class, sample());
		ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
		// Track index 1 is Evening Tone, the second of the four samples.
		send(AudioService.class, AUDIO + "PLAY", 1, null);
		assertEquals("Evening Tone", s.getCurrentItem().title);
		assertTrue(s.isPlaying() && s.mStatus == AudioStatus.Focused && s.getDuration() == LENGTH);
		assertEquals(AudioManager.STREAM_MUSIC, audio.getLastAudioFocusRequest().streamType);
		// The foreground notification's text is the current title.
		assertEquals("Evening Tone", shadowOf(s).getLastForegroundNotification().extras.getString("android.text"));
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannels().size());
		send(AudioService.class, AUDIO + "PAUSE");
		// Pausing drops both the focus and the foreground state.
		assertTrue(s.isPaused() && s.mStatus == AudioStatus.NoFocus && shadowOf(s).isForegroundStopped());
		assertTrue(audio.getLastAbandonedAudioFocusListener() != null);
		// SKIP moves to index 2, a remote track, so it plays by streaming.
		send(AudioService.class, AUDIO + "SKIP");
		assertTrue(s.isPlaying() && s.isStreaming());
		assertEquals("Remote Song", s.getNowPlayingText());
		send(AudioService.class, AUDIO + "REWIND");
		assertEquals(1, s.getPlaylist().getCurrentIndex());
		send(AudioService.class, AUDIO + "STOP");
		// STOP leaves no position, reported as -1, and the service stops itself.
		assertTrue(s.isStopped() && s.getCurrentPosition() == -1 && shadowOf(s).isStoppedBySelf());
		// Focus refused: it still plays, unfocused, and asks again next time.
		audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		send(AudioService.class, AUDIO + "PLAY", 0, null);
		assertTrue(s.isPlaying() && s.mStatus == AudioStatus.NoFocus);
	}

	@Test
	public void soundboardByItsOwnIntents() {
		SoundboardService s = service(SoundboardService.class, sample());
		send(SoundboardService.class, BOARD + "PLAY", 0, null);
		// The soundboard appends "(playing)" to the title in its notification.
		assertEquals("Morning Tone (playing)", shadowOf(s).getLastForegroundNotification().extras.getString("android.text"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Ten seconds of looper time move the fake player to 10000 ms.
		assertEquals(10000, s.getCurrentPosition());
		// Unlike AudioService, PLAY of the same track restarts it from 0.
		send(SoundboardService.class, BOARD + "PLAY", 0, null);
		assertTrue(s.isPlaying() && s.getCurrentPosition() == 0);
		send(SoundboardService.class, BOARD + "PAUSE");
		assertTrue(s.isPaused());
		// The conditional actions act only on a matching state: PAUSE_IF_PLAYING leaves a paused
		// track paused, and later PLAY_IF_PAUSED leaves a stopped one stopped.
		send(SoundboardService.class, BOARD + "PAUSE_IF_PLAYING");
		assertTrue(s.isPaused());
		send(SoundboardService.class, BOARD + "PLAY_IF_PAUSED");
		assertTrue(s.isPlaying());
		send(SoundboardService.class, BOARD + "PAUSE_IF_PLAYING");
		assertTrue(s.isPaused());
		send(SoundboardService.class, BOARD + "SKIP");
		assertEquals("Evening Tone", s.getCurrentTitle());
		send(SoundboardService.class, BOARD + "REWIND");
		// REWIND from index 1 goes back to 0 and plays.
		assertTrue(s.isPlaying() && s.getPlaylist().getCurrentIndex() == 0);
		send(SoundboardService.class, BOARD + "STOP");
		send(SoundboardService.class, BOARD + "PLAY_IF_PAUSED");
		assertTrue(s.isStopped());
		// The URL action plays the intent's data URI by streaming and shows the URL as the
		// now-playing text.
		send(SoundboardService.class, BOARD + "URL", -1, Uri.parse("http://localhost/song.mp3"));
		assertTrue(s.isPlaying() && s.isStreaming());
		assertEquals("http://localhost/song.mp3", s.getNowPlayingText());
	}

	@Test
	public void trackEndAdvancesByRepeatMode() {
		AudioService s = service(AudioService.class, sample());
		List<String> states = record("STATE_CHANGED", "STATE");
		// Starting at index 2 of 4 means the second track end is the end of the last track.
		send(AudioService.class, AUDIO + "PLAY", 2, null);
		finishTrack();
		AppHost.settle();
		assertTrue(s.isPlaying() && s.getPlaylist().getCurrentIndex() == 3);
		finishTrack();
		AppHost.settle();
		// With repeat off, the end of the last track stops on it.
		assertTrue(s.isStopped() && s.getPlaylist().getCurrentIndex() == 3);
		s.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(AudioService.class, AUDIO + "PLAY", 3, null);
		finishTrack();
		AppHost.settle();
		// ALL_TRACKS wraps from the last index, 3, to 0.
		assertTrue(s.isPlaying() && s.getPlaylist().getCurrentIndex() == 0);
		s.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		states.clear();
		finishTrack();
		AppHost.settle();
		// ONE_TRACK reloads the same track, so the only states are Preparing and then Playing.
		assertEquals(Arrays.asList("Preparing", "Playing"), states);
		assertEquals(0, s.getPlaylist().getCurrentIndex());
	}

	@Test
	public void pauseAndResumeChangeStateOnlyWhereTheyApply() {
		AudioService s = service(AudioService.class, sample());
		List<String> states = record("STATE_CHANGED", "STATE");
		send(AudioService.class, AUDIO + "PLAY", 0, null);
		send(AudioService.class, AUDIO + "PAUSE");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Five seconds of looper time while paused leave the position at 0.
		assertEquals(0, s.getCurrentPosition());
		// The user's PAUSE resumes a paused track; so does PLAY of the same track, without reloading.
		send(AudioService.class, AUDIO + "PAUSE");
		send(AudioService.class, AUDIO + "PAUSE");
		send(AudioService.class, AUDIO + "PLAY", 0, null);
		// A loss of focus only pauses.
		shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		s.pauseIfPlaying();
		AppHost.settle();
		// Traced: PLAY gives Preparing and Playing; PAUSE gives Paused; PAUSE again gives Playing;
		// PAUSE gives Paused; PLAY of the same track gives Playing without Preparing; the focus
		// loss gives Paused; and pauseIfPlaying on a paused track adds nothing.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Paused", "Playing", "Paused"), states);
	}

	@Test
	public void failingSourcesReportErrorAndStop() throws IOException {
		AudioService s = service(AudioService.class, sample("missing.wav", "http://localhost/refused.mp3", "http://localhost/broken.mp3", "tone_a.wav"));
		List<String> errors = record("ERROR", "ERROR_MESSAGE");
		// setDataSource of this URL throws, standing for a refused connection.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/refused.mp3"), new IOException("refused"));
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
		// This source raises a media error 1000 ms into playback.
		broken.scheduleErrorAtOffset(1000, 1, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/broken.mp3"), broken);
		// Index 0 names an asset that does not exist, so playback stops at once.
		send(AudioService.class, AUDIO + "PLAY", 0, null);
		assertTrue(s.isStopped());
		send(AudioService.class, AUDIO + "PLAY", 1, null);
		assertTrue(s.isStopped());
		send(AudioService.class, AUDIO + "PLAY", 2, null);
		assertTrue(s.isPlaying());
		// Two seconds pass the scheduled error, after which the service stops on index 2 without
		// focus.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AppHost.settle();
		assertTrue(s.isStopped() && s.getPlaylist().getCurrentIndex() == 2 && s.mStatus == AudioStatus.NoFocus);
		// Each failure broadcasts "Could not play" followed by the source.
		assertEquals(Arrays.asList("Could not play missing.wav", "Could not play http://localhost/refused.mp3", "Could not play http://localhost/broken.mp3"), errors);
	}
}
