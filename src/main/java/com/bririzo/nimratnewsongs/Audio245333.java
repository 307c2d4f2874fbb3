/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * hands playback to a bound AudioService while a bound AudioCacheService tracks downloaded copies.
 * onCreate either builds the playlist straight from string-array resources or, for expandable
 * playlists, asks the playlist manager service to load or expand it and then picks up the result
 * from a broadcast. onStart binds both services and registers four receivers, and onStop undoes
 * all of it, so player broadcasts and cache updates reach this screen only between those two
 * calls. Shuffle and repeat modes live in shared preferences and are mirrored into both the local
 * playlist and the service's playlist. Ringtone, notification and alarm requests pass through
 * write-settings and storage-permission checks, and two pending fields carry their state across
 * the dialog, settings-screen and permission callbacks.
 */
package com.bririzo.nimratnewsongs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Besides handling clicks on the control bar, the activity implements the two adapter interfaces
 * that declare onTrackSelected and populateContextMenu, so the adapter calls back here for row
 * taps and for filling the context menu of a row.
 */
public class Audio245333 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackSelectionListener,
        PlaylistAdapter.ActivityListener {

    private static boolean initialized = true;
    /**
     * Static, so it is shared by every instance. Here it is used only to answer isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Swatch color handed to onToolbarSwatchReady. It is also painted as the background of the
     * control bar.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved in the instance state and written back
     * into the title view when the activity is recreated. The Stopped handling compares it with
     * the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. serviceBound, not this reference,
     * tells whether the connection is currently up.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when the cache connection arrives. Many branches fall back to starting the cache service
     * with an intent when this is still null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one sync runs per start. startCacheSync refuses while this is non-null, and onStop
     * cancels it and clears it, so the next start can sync again.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, created in onCreateDialog(2). onPrepareDialog fills
     * it, and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved only while the dialog is showing, and it is
     * restored by a post to the ScrollView once the dialog has laid out its text.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content. Each section is hidden when its string is
     * null or empty, and all of them survive recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means dialog 3 should start or continue a
     * fetch. It is saved as a Parcelable so that a fetch in progress is restarted after
     * recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch. It is cancelled when dialog 3 is cancelled and in onDestroy, and it is
     * cleared once showTrackInfo delivers a result.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URI by hasNewHtml. When they are equal, onPrepareDialog skips the
     * remote fetch and shows the info without listener data. Volatile because it may be read off
     * the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Chooses how the playlist is obtained. True means it comes through the playlist manager
     * service and its broadcasts, false means it is built inline in onCreate. It also gates the
     * resync in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first time the player is connected or the view is refreshed, track 0 starts
     * playing and the flag is cleared. onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, or null when the menu does not exist yet or the item was removed because
     * no refresh is needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that came before the menu existed.
     * onCreateOptionsMenu replays it, and it is kept across recreation.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the refresh action stays in the options menu. It is true for expandable playlists.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    /**
     * The screen's playlist. onServiceConnected may replace it with the service's own instance
     * when the two are equivalent, so that both then share one object.
     */
    private Playlist playlist;
    private CacheStore pendingLoader;
    /**
     * Looked up lazily, and re-looked up on every updateSeekBar. onStop drops it.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet. onCreate resolves it once. Share falls back to the name of this
     * color when there is no track text.
     */
    int accentColor = -1;
    /**
     * pendingRequestCode and pendingItemIndex carry a ringtone request across asynchronous
     * callbacks, with -1 meaning none. The request code is the context-menu group (1 to 3) and the
     * index is the playlist row.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so each message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * Both colors start with the same fixed value until applyThemeColors replaces them from the
     * theme or the toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true only between the connect and disconnect callbacks. serviceBindRequested
     * marks a bindService call whose connection may not have arrived yet, so that neither onStart
     * nor playTrack binds twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches, all on here. They decide which context-menu entries populateContextMenu
     * adds and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase of the elapsed-time label. Each tick of the timer flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it runs posted work on the main thread. Fetch results and
     * error callbacks are posted through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Reconciles the screen with the player once it connects. The seek bar is refreshed, a paused
     * player starts the blink, and the playlists are reconciled. An empty service gets our
     * playlist. An equivalent one replaces ours so that both share state. A service on some other
     * playlist is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // The binder is expected to be a ServiceBinder whose service reference resolves to the
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) ibinder).service.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlayState() == AudioService.PlayState.Paused)
                startBlinking();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing to play, so it takes our playlist, with retries reset
                // and auto-play off so that nothing starts on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance means that index and state changes made by
                    // the player show in our rows without copying. The adapter is pointed at the
                    // same object.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistadapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (playlistadapter != null)
                        playlistadapter.setPlaylist(servicePlaylist);
                }
                // Refresh-triggered auto-play waits for the connection. Otherwise playTrack would
                // find no service to start.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }

    };
    /**
     * Once connected, the cache service is pointed at this screen's cache file, and then cache
     * sync starts if the playlist is already here.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).service.get();
            cacheServiceBound = true;
            // Switch the service to this activity's cache file, saving the one it had open first.
            if ("Audio245333_cache.dat".length() > 0) {
                if (audioCacheService.loadedFileName != null && audioCacheService.loadedFileName.length() != 0) {
                    if (!"Audio245333_cache.dat".equals(audioCacheService.loadedFileName)) {
                        // A different file is open. This file is marked as pending and the open
                        // one is saved under its own name first. An empty pending name means that
                        // this file is already the loaded one.
                        audioCacheService.pendingFileName = "Audio245333_cache.dat";
                        audioCacheService.saveCache(audioCacheService.loadedFileName);
                    } else {
                        audioCacheService.pendingFileName = "";
                    }
                } else {
                    // Nothing is loaded yet, so this screen's cache file is loaded directly.
                    audioCacheService.loadCache("Audio245333_cache.dat");
                }
            }
            // The playlist may have arrived before the cache service. Starting the sync here
            // covers that order, while refreshPlaylistView covers the reverse.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheServiceBound = false;
            // Only the bound flag drops. audioCacheService keeps its old reference.
            pendingLoader = null;
        }

    };
    /**
     * startBlinking and stopBlinking read the timer's handler, runnable, interval and running flag
     * directly.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the elapsed-time label between visible and invisible, which keeps
            // its space in the layout. stopBlinking forces it back to visible.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });
    /**
     * Mirrors the player position into the seek bar and reschedules itself every second only while
     * the player reports playing. It stops on its own after a pause or stop, and updateSeekBar
     * starts it again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int i = audioService.getCurrentPosition();
                // Position -1 means the player has no position. The bar then receives -1 and the
                // label reads 0:00.
                if (i != -1) {
                    seekBar.setProgress(i);
                    setCurrentTime(TimeFormatter.format(i));
                } else {
                    seekBar.setProgress(i);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(seekUpdater, 1000L);
            }
        }

    };

    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Accepts the RingtoneManager types ringtone, notification and alarm; any other value throws
     * IllegalArgumentException. Context group 3 is turned into TYPE_ALARM before it reaches here.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
        }
        return name;
    }

    /**
     * Builds the share line for one item as the title followed by whichever of artist, album and
     * year are non-empty, in parentheses and separated by commas. For example, title Song, artist
     * A and album B give "Song (A, B)". A shareable item gets its URI appended after a space.
     * Without a title only the URI is used, whether or not the item is shareable. A null item
     * yields the listening_to text with an empty argument.
     */
    private String formatTrackLabel(AudioItem audioitem) {
        String track = "";
        if (audioitem != null) {
            track = audioitem.title;
            if (track != null && track.length() > 0) {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    track = track + " (";
                    if (hasArtist) {
                        track = track + artist;
                        if (hasAlbum)
                            track = track + ", " + album;
                        if (hasYear)
                            track = track + ", " + year;
                    } else if (hasAlbum) {
                        track = track + album;
                        if (hasYear)
                            track = track + ", " + year;
                    } else
                    if (hasYear)
                        track = track + year;
                    track = track + ")";
                }
                // The URI goes into the text only for shareable items, so those links can be
                // opened by the recipient.
                if (audioitem.isShareable()) {
                    if (track.length() > 0)
                        track = track + " ";
                    track = track + audioitem.uri;
                }
            } else {
                // An untitled item falls back to its bare URI, or to an empty string when it has
                // none.
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0)
                    track = audioitem.uri;
                else
                    track = "";
            }
        }
        return getString(R.string.listening_to, track);
    }

    /**
     * group is the context-menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the
     * permission request code. Both are parked in the pending fields first.
     * The rationale dialog and the permission result arrive later through callbacks that only see
     * those fields. With storage permission already granted, the track is set at once and the
     * pending state is cleared.
     */
    private void setRingtoneWithPermission(int group, int index) {
        pendingRequestCode = group;
        pendingItemIndex = index;
        // Without storage permission, the rationale dialog is shown when the system advises it,
        // and otherwise the system prompt is requested directly. The group number serves as the
        // request code in both paths, so that onRequestPermissionsResult can map it back to a
        // ringtone type.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showConfirmDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        // Only the positive button keeps the pending request and asks the
                        // system; anything else drops it.
                        switch (which) {
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field, which still holds
                                // group from the outer call.
                                ActivityCompat.requestPermissions(Audio245333.this, new String[]{
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingRequestCode);
                                break;
                        }
                    }

                }, new android.content.DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }

                });
            else
                ActivityCompat.requestPermissions(this, new String[]{
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                }, group);
        } else {
            // Groups 1 to 3 map to the ringtone, notification and alarm types.
            switch (group) {
                case 1:
                    setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAs(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because this path completes synchronously and no callback will clear it
            // later.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * maxAgeMillis is the MAX_AGE_MILLISECS extra. onCreate passes 0 or a day, and onRestart
     * passes a day. The outcome comes back as a broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.bririzo.nimratnewsongs.Audio245333.PlaylistManager.action.LOAD", null, this, Audio245333_PlaylistManager.class);
        // This file name is also used by savePlaylist and expandPlaylist, so a load reads what
        // those wrote.
        intent.putExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.FILENAME", "Audio245333_playlist.json");
        intent.putExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Returns true for any non-null string other than lastBadHtml. A null string returns false, so
     * a stream without a URI is never fetched remotely.
     */
    private boolean hasNewHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String s) {
        // Returns true only when the cache service is bound, the URI is non-empty, and a file
        // exists at the path the service gives for that URI. CacheSyncTask uses it to clear stale
        // downloaded flags.
        return audioCacheService != null && s != null && s.length() > 0 && new File(audioCacheService.getFilePath(s)).exists();
    }

    /**
     * Receives a finished fetch. The fetch state is cleared at once, and then, on the handler's
     * thread, the progress dialog 3 is swapped for the info dialog 2 after the dialog fields have
     * been filled. showDialog must come after those assignments because onPrepareDialog reads
     * them.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcast) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Identity check against the empty sentinel. Any other info, even with blank
                    // fields, produces the listener block.
                    if (shoutcast != null && shoutcast != ShoutcastInfo.empty())
                    {
                        String s1 = System.getProperty("line.separator");
                        if (shoutcast.getSongTitle().length() > 0)
                            trackInfoTitle = (new StringBuilder()).append(trackItem.title).append(s1).append(s1).append(shoutcast.getSongTitle()).toString();
                        else
                            trackInfoTitle = trackItem.title;
                        String s2;
                        // Status 0 reads as offline and any other value as online.
                        if (shoutcast.status != 0)
                            s2 = getString(R.string.metadata_status_online);
                        else
                            s2 = getString(R.string.metadata_status_offline);
                        // Builds the listener block as one line each for status, current and
                        // unique listeners, peak, maximum and bitrate, joined with the platform
                        // line separator.
                        trackInfoShoutcast = (new StringBuilder()).append(s2).append(s1).append(getString(R.string.metadata_current_listeners, new Object[] {
                                Integer.valueOf(shoutcast.currentListeners), Integer.valueOf(shoutcast.uniqueListeners)
                        })).append(s1).append(getString(R.string.metadata_peak_listeners, new Object[] {
                                Integer.valueOf(shoutcast.peakListeners)
                        })).append(s1).append(getString(R.string.metadata_max_listeners, new Object[] {
                                Integer.valueOf(shoutcast.maxListeners)
                        })).append(s1).append(getString(R.string.metadata_bitrate, new Object[] {
                                Integer.valueOf(shoutcast.bitrate)
                        })).toString();
                    } else
                    {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // The fetch results here carry no artist, album or year, so those sections are
                    // blanked, and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // A new result always opens scrolled to the top. Only a restored dialog keeps
                    // its old scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(trackItem.uri);
                }

            });
    }

    /**
     * SEQUENTIAL and any unknown mode reset the shuffle icon and dim it. SHUFFLE only recolors it
     * to the active color and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            switch (shufflemode) {
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imagebutton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both copies of the playlist, persists it, and optionally toasts. The
     * local playlist reshuffles first. The service's playlist then reuses the local order when the
     * sizes fit, so both show the same sequence.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s) {
        Playlist playlist1;
        boolean flag;
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
            playlist1 = audioService.getPlaylist();
        else
            playlist1 = null;
        if (playlist1 != null) {
            playlist1.shuffleMode = shufflemode;
            if (playlist1.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The local order is reused unless it is missing or its length differs from the
                // service's non-empty item list. For example, a local order of 10 with 10 service
                // items is copied, while 12 service items make the service shuffle on its own. An
                // empty or null service item list also takes the copy.
                if (playlist == null || playlist.shuffleOrder == null || (playlist1.items != null && playlist1.items.size() != 0 && playlist.shuffleOrder.size() != playlist1.items.size()))
                    flag = false;
                else
                    flag = true;
                if (!flag) {
                    playlist1.shuffle();
                } else {
                    playlist1.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                }
            }
        }
        updateShuffleIndicator(shufflemode);
        // This preferences file is shared by readShuffleMode and readRepeatMode. commit writes
        // synchronously, so the next read sees the new mode.
        SharedPreferences sharedpreferences = getSharedPreferences("com.bririzo.nimratnewsongs.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        // Menu choices pass null and stay silent. Only the indicator buttons pass a message.
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * ONE_TRACK shows the repeat-one icon, ALL_TRACKS the plain repeat icon, and both end tinted
     * with activeColor through SRC_IN. OFF and unknown modes use the plain icon in the inactive
     * color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            android.content.res.Resources resources = getResources();
            switch (repeatmode) {
                case OFF:
                    imageview.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageview.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageview.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageview.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is changed through its setter and the local playlist field directly. The choice
     * is then persisted under REPEAT_MODE, which readRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getSharedPreferences("com.bririzo.nimratnewsongs.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument. The
     * cancel listener covers dismissal by back or by an outside tap.
     */
    private void showConfirmDialog(String s, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * playing is the service's playing state. The pause button shows only when it is true and the
     * service holds this activity's playlist. Exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingCurrentPlaylist())
            showPause = true;
        else
            showPause = false;
        // Both buttons are looked up once and cached. A missing view is skipped, so layouts
        // without either button still work.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Write-settings access cannot be requested through a runtime prompt. After confirmation the
     * system settings screen for this package opens with request code 50, and onActivityResult
     * picks the pending request back up.
     */
    private void requestWriteSettings(int group, int index) {
        pendingRequestCode = group;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                // Anything but the positive button drops the pending request.
                switch (which) {
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.bririzo.nimratnewsongs"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }

        }, new android.content.DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }

        });
    }

    /**
     * Hands newPlaylist to the service while carrying over the service's current track. When the
     * service's playlist differs field by field from the local one, it must still be equivalent to
     * newPlaylist, or the service is left untouched. The track is found by the service's own index
     * if that still points at its current item, otherwise by item equality, and otherwise by a
     * case-insensitive URI match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Callers assign playlist before calling, so current is usually newPlaylist
                // itself, and this compares the service's playlist with the new one.
                Playlist current = playlist;
                boolean same;
                if (current == servicePlaylist) {
                    same = true;
                } else if (current instanceof Playlist) {
                    same = ObjectUtils.equal(servicePlaylist.name, current.name)
                            && ObjectUtils.equal(servicePlaylist.className, current.className)
                            && ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode)
                            && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.currentIndex, current.currentIndex)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    same = false;
                }
                if (!same) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist, first by item, then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    found:
                    {
                        // The service's index is trusted only if the item there is still its
                        // current track. For example, index 4 pointing at a different item
                        // triggers a search, and a match at row 7 of newPlaylist sets index 7.
                        if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                byItem:
                                {
                                    if (newPlaylist.items != null && item != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (item.equals(newPlaylist.items.get(index))) {
                                                // Leaving byItem with a match keeps index, and the
                                                // URI search below is then skipped because index is
                                                // not -1.
                                                break byItem;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                if (index == -1) {
                                    String uri = item.uri;
                                    if (newPlaylist.items != null && uri != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                                break found;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    // -1 and out-of-range results leave newPlaylist's own current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the live player state, so rows keep showing play or pause
                // after the swap.
                newPlaylist.playerState = audioService.getPlayState();
            }
            // This runs both when the service had no playlist and after a successful match. Only
            // the early return skips it.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The Toast is created on first use. Empty or null messages are ignored.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * textColor is a color from the toolbar swatch, or -1 to take the primary text color of the
     * toolbar theme. If that theme attribute is missing, the previous activeColor stays. The
     * inactive color starts equal to the active one and is derived from it only when the theme
     * exists. Shuffle and repeat start in the inactive color; updateModeIndicators then colors
     * them by mode.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
        }
        ImageView imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null)
            imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView imageview1 = (ImageView) findViewById(R.id.pause);
        if (imageview1 != null)
            imageview1.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null)
            textview.setTextColor(activeColor);
        TextView textview1 = (TextView) findViewById(R.id.time_current);
        if (textview1 != null)
            textview1.setTextColor(activeColor);
        ImageView imageview2 = (ImageView) findViewById(R.id.prev);
        if (imageview2 != null)
            imageview2.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView imageview3 = (ImageView) findViewById(R.id.next);
        if (imageview3 != null)
            imageview3.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView imageview4 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageview4 != null)
            imageview4.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView imageview5 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview5 != null)
            imageview5.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView textview2 = (TextView) findViewById(R.id.time_total);
        if (textview2 != null)
            textview2.setTextColor(activeColor);
    }

    /**
     * type is a RingtoneManager type. Storage must be exactly "mounted", so read-only storage is
     * refused. The index must be valid and the item not a live stream, and a ringtone also needs a
     * phone radio. SetRingtoneService does the work, given the item, the playlist folder and the
     * type.
     */
    private void setTrackAs(int index, int type) {
        String s = Environment.getExternalStorageState();
        // Only "mounted" passes, so read-only storage reports the no-storage message with the
        // type's name.
        if ("mounted".equals(s)) {
            AudioItem audioitem;
            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    audioitem = playlist.getItem(index);
                else
                    audioitem = null;
                if (audioitem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (audioitem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{
                            getRingtoneTypeName(type)
                    }), Toast.LENGTH_LONG).show();
                } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The work happens in SetRingtoneService. Its outcome comes back as a
                    // broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bririzo.nimratnewsongs.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.bririzo.nimratnewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.bririzo.nimratnewsongs.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{
                    getRingtoneTypeName(type)
            }), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String s) {
        // Cached after the first lookup, as setCurrentTime and setTrackTitle also do.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * Marks index as current locally. It goes further only if the adapter's playlist has an item
     * there and the service is bound. The service then gets our playlist, retry count 0 and auto-play
     * off, followed by a play intent carrying the index.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter playlistadapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioitem;
        if (playlistadapter != null)
            audioitem = playlistadapter.playlist != null ? playlistadapter.playlist.getItem(index) : null;
        else
            audioitem = null;
        // An index with no item in the adapter's playlist is ignored. The local index was still
        // moved above.
        if (audioitem == null) {
        } else {
            if (audioService != null) {
                // The service always receives this screen's playlist before the play intent, so
                // the index in the intent refers to these rows.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.bririzo.nimratnewsongs.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updateSeekBar fetch the now-playing text
                // from the service again.
                trackTitleView = null;
                // If not yet bound, it binds, and the connection callback updates the seek bar once
                // connected.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    // Binding with the play intent starts the connection, and onServiceConnected
                    // then refreshes the seek bar.
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void startBlinking() {
        // The running flag keeps repeated calls, such as a Paused broadcast followed by a
        // reconnect, from posting the tick twice.
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    private void stopBlinking() {
        // Does nothing until the time label has been looked up, so the running flag can stay true
        // in that case.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Also resets the time label to 0:00, with the same text that seekUpdater shows when there
        // is no position.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        // Both indicators are drawn from the saved preferences rather than from either playlist,
        // so they match what the menus check.
        updateShuffleIndicator(readShuffleMode());
        updateRepeatIndicator(readRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio245333_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens, read from a string-array resource, for the
        // superclass's navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The theme name "material" is handed to the shared navigation helper.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio245333_activity_title);
        // The control bar is inflated from a stub. If inflation returns nothing, the stub is
        // hidden so it takes no space.
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id; onToolbarSwatchReady looks it up as
            // R.id.music_controls.
            viewstub.setInflatedId(View.NO_ID);
            if (viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imagebutton = (ImageButton) findViewById(R.id.prev);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        ImageButton imagebutton1 = (ImageButton) findViewById(R.id.next);
        if (imagebutton1 != null)
            imagebutton1.setOnClickListener(this);
        ImageButton imagebutton2 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton2 != null)
            imagebutton2.setOnClickListener(this);
        ImageButton imagebutton3 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imagebutton3 != null)
            imagebutton3.setOnClickListener(this);
        // The recycler is used without a null check, so the audio_main layout must contain it.
        // Fixed size skips relayout of the list when its content changes.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // Resolved once per instance, since the field starts at -1.
        if (accentColor == -1)
            accentColor = AccentColors.getColor(this);
        // flag is true when the restored state has a fetch in progress or an open info dialog. It
        // later forces a fresh playlist load.
        boolean flag = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                flag = true;
            else
                flag = showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The restored status text is shown before any service connects, so the title does not
            // flash empty.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // While the manager service is already loading, no second load is started. The result will
        // arrive through PlaylistManagerReceiver after onStart registers it.
        if (!Audio245333_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            long l = 0L;
            // Expandable playlists are loaded from the saved JSON file by the manager service. The
            // max age is 0 when restoring track info, otherwise a day.
            if (playlistExpandable) {
                refreshNeeded = true;
                if (showingTrackInfo || flag)
                    l = 0L;
                else
                    l = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(l);
            } else {
                // A non-expandable playlist is built here on the UI thread from four parallel
                // string arrays, one item per index.
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.name = "Audio245333/playlist_726167_686881_245333";
                playlistexpander.state = Playlist.PlaylistExpander.ExpanderState.IN_PROGRESS;
                Resources resources = getResources();
                String files[] = resources.getStringArray(R.array.Audio245333_track_files);
                String titles[] = resources.getStringArray(R.array.Audio245333_track_titles);
                String descriptions[] = resources.getStringArray(R.array.Audio245333_track_descriptions);
                String types[] = resources.getStringArray(R.array.Audio245333_track_types);
                playlistexpander.items = null;
                playlistexpander.state = Playlist.PlaylistExpander.ExpanderState.IN_PROGRESS;
                label0:
                {
                    // The four arrays must all be present and the same length. Otherwise items
                    // stays null, but the block still stamps the time and marks the expander
                    // COMPLETE. For example, 5 files with 4 descriptions yield a playlist with no
                    // items.
                    if (files != null && titles != null && descriptions != null && types != null && files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                        playlistexpander.items = new ArrayList<>(files.length);
                        int i = files.length;
                        int j = 0;
                        for (; j < i; j++) {
                            // The loop stops early only if the expander's state becomes CANCELLED,
                            // which skips the timestamp and the COMPLETE state.
                            if (playlistexpander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                                break label0;
                            }
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.uri = files[j];
                            builder.title = titles[j];
                            builder.description = descriptions[j];
                            // valueOf throws IllegalArgumentException for a type string that does
                            // not name an AudioItem.Type constant, which aborts onCreate.
                            builder.type = AudioItem.Type.valueOf(types[j]);
                            playlistexpander.items.add(builder.build());
                        }
                    }
                    playlistexpander.timestamp = System.currentTimeMillis();
                    playlistexpander.state = Playlist.PlaylistExpander.ExpanderState.COMPLETE;
                }
                playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Both modes come from preferences, so an inline playlist starts with the last
                // mode the user chose.
                playlistexpander.shuffleMode = readShuffleMode();
                playlistexpander.repeatMode = readRepeatMode();
                playlistexpander.className = getClass().getName();
                playlist = playlistexpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while a load is running, the expandable flag is recomputed, because
            // no saved state supplies it. A running expansion shows refresh progress at once.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }
            if (Audio245333_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad container is looked up by id and handed to AdHelper.
        LinearLayout linearlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, linearlayout);
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 takes the toolbar theme's colors now. onToolbarSwatchReady may override them later
        // with swatch colors.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reread on each start, so a preference change made elsewhere applies on return.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both bind flags are reset in onStop after unbinding, so each start binds once.
        if (!serviceBound && !serviceBindRequested) {
            // Marked before binding so that playTrack does not issue a second bind before the
            // connection arrives.
            serviceBindRequested = true;
            Intent intent = new Intent("com.bririzo.nimratnewsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bririzo.nimratnewsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start while unbound. Its connection callback
        // switches the cache file and starts the sync.
        if (!cacheServiceBound)
            bindService(new Intent("com.bririzo.nimratnewsongs.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and clears the field, so the registrations stay balanced.
        if (audioReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.bririzo.nimratnewsongs.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.bririzo.nimratnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.bririzo.nimratnewsongs.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.bririzo.nimratnewsongs.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.bririzo.nimratnewsongs.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, intentfilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("com.bririzo.nimratnewsongs.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.bririzo.nimratnewsongs.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentfilter1);
        }
        if (playlistReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.bririzo.nimratnewsongs.Audio245333.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.bririzo.nimratnewsongs.Audio245333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.bririzo.nimratnewsongs.Audio245333.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.bririzo.nimratnewsongs.Audio245333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.bririzo.nimratnewsongs.Audio245333.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, intentfilter2);
        }
        if (cacheReceiver == null) {
            IntentFilter intentfilter3 = new IntentFilter("com.bririzo.nimratnewsongs.AudioCache.broadcast.DOWNLOADED");
            intentfilter3.addAction("com.bririzo.nimratnewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentfilter3.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                registerReceiver(cacheReceiver, intentfilter3);
        }
        // Uses whatever player reference is already held. onServiceConnected refreshes again once
        // the connection is live.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists resync when the activity comes back. Status EXPANDED starts a
        // new expansion, SAVED reloads the file with a max age of a day, and other states do
        // nothing.
        if (!playlistExpandable)
            return;
        AdHelper.refreshAds();
        PlaylistStatus status = Audio245333_PlaylistManager.getStatus(this);
        if (PlaylistStatus.EXPANDED == status) {
            // Anything other than EXPANDED or SAVED, such as a load in progress, leaves the
            // manager alone.
            expandPlaylist();
        } else {
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A fetch in progress is saved so that onPrepareDialog for dialog 3 can restart it after
        // recreation.
        if (trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read only while the info dialog is up. Otherwise the last stored
        // trackInfoScrollY is not written at all, and the restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Deliberately does nothing.
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and current track whenever the screen leaves the foreground, so
        // that refreshPlaylistView can scroll back after recreation.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are written back to their JSON file, unless the manager is already
        // saving one.
        if (playlistExpandable && !Audio245333_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            // Cancelled so that the background loop stops touching this activity and the next
            // start can sync again.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still in flight is unbound too, since bindService was already called for it.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Views are dropped so that the next start looks them up again. setTrackTitle and
        // updateSeekBar do this on demand.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on, the share action always shows in the toolbar with the share icon.
        // Otherwise the share item is removed.
        if (shareMenuEnabled) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A progress request that arrived
        // before the menu existed is replayed now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if (menuitem != null) {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null) {
                // The checked shuffle entry follows the saved mode. Anything but SEQUENTIAL checks
                // "on".
                int i = R.id.shuffle_mode_on;
                if (readShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    i = R.id.shuffle_mode_off;
                MenuItem menuitem1 = submenu.findItem(i);
                if (menuitem1 != null)
                    menuitem1.setChecked(true);
            }
        }
        MenuItem menuitem2 = menu.findItem(R.id.repeat_mode);
        if (menuitem2 != null) {
            SubMenu submenu1 = menuitem2.getSubMenu();
            if (submenu1 != null) {
                int j;
                // The checked repeat entry follows the saved mode, and unknown modes check "off".
                switch (readRepeatMode()) {
                    case OFF:
                        j = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        j = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        j = R.id.repeat_mode_all;
                        break;

                    default:
                        j = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuitem3 = submenu1.findItem(j);
                if (menuitem3 != null)
                    menuitem3.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        // An item not handled here passes to the superclass. Shuffle choices always pass on after
        // being applied; repeat choices pass on only when there is no playlist.
        boolean handled = true;
        switch (menuitem.getItemId()) {
            case R.id.share: {
                String s = "";
                AudioItem audioitem;
                // The share text comes from the first source that has one. The first source is the
                // prepared player's now-playing text, unless it is empty or the no-track text,
                // plus the URI of a shareable current item. The second is the local current item
                // through formatTrackLabel. The last is the accent color's name.
                if (audioService != null && audioService.isPrepared()) {
                    String audiotitle = audioService.getNowPlayingText();
                    if (audiotitle != null && audiotitle.length() > 0 && !audiotitle.equals(getString(R.string.no_track)))
                        s = getString(R.string.listening_to, audiotitle);
                    audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.isShareable()) {
                        if (s.length() > 0)
                            s = s + " ";
                        s = s + audioitem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    audioitem = playlist.getCurrentItem();
                    s = formatTrackLabel(audioitem);
                }
                if (s.length() == 0)
                    s = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                Intent intent2 = new Intent("android.intent.action.SEND");
                intent2.setType("text/plain");
                intent2.putExtra("android.intent.extra.TEXT", s);
                startActivity(intent2);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    // Stop goes through the service's own stop action, so the service tears
                    // playback down itself.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so that the rebuilt list scrolls
                // back to the same row.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                // This entry only shows a message and never scrolls.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(menuitem);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        boolean flag = true;
        // The item id is the playlist row, as added by populateContextMenu, and the group id
        // selects the action. An id of -1 goes to the superclass.
        int i = menuitem.getItemId();
        boolean isCurrentTrack = false;
        AudioItem audioitem;
        if (i != -1) {
            switch (menuitem.getGroupId()) {
                default:
                    return super.onContextItemSelected(menuitem);

                case 1:
                    // Write-settings access is checked first. setRingtoneWithPermission then
                    // checks storage, so a ringtone needs both before setTrackAs runs.
                    if (ringtoneEnabled)
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, i);
                        else
                            requestWriteSettings(1, i);
                    break;

                case 2:
                    if (notificationEnabled)
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, i);
                        else
                            requestWriteSettings(2, i);
                    break;

                case 3:
                    if (alarmEnabled)
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, i);
                        else
                            requestWriteSettings(3, i);
                    break;

                case 4:
                    Intent intent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            // A row without an item gives an error toast. Otherwise the same label
                            // as the share action is sent as plain text.
                            audioitem = playlist.getItem(i);
                            if (audioitem != null) {
                                String s = formatTrackLabel(audioitem);
                                if (s.length() == 0)
                                    s = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        audioitem = playlist.getItem(i);
                        if (audioitem != null) {
                            audioitem.type.isLiveStream();
                            // Storing the item and opening the progress dialog is enough, because
                            // onPrepareDialog for dialog 3 starts the fetch for trackInfoItem.
                            trackInfoItem = audioitem;
                            showDialog(3);
                        }
                    }
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the service's current track on
                        // this playlist. Other rows are silently ignored.
                        if (playlist.isSameAs(audioService.getPlaylist()))
                            isCurrentTrack = playlist.isCurrentIndex(i);
                        else
                            isCurrentTrack = false;
                    }
                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()))
                            isCurrentTrack = playlist.isCurrentIndex(i);
                        else
                            isCurrentTrack = false;
                    }
                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    // Rewinding the playing row seeks the player to 0 and resets its cached
                    // position. Any other row only resets the cached position. rewound is false
                    // only when there is no cache service for a non-current row, in which case
                    // nothing is redrawn. Without a service or playlist, nothing happens.
                    boolean rewound = true;
                    if (audioService != null && playlist != null) {
                        boolean isCurrent;
                        if (playlist.isSameAs(audioService.getPlaylist()))
                            isCurrent = playlist.isCurrentIndex(i);
                        else
                            isCurrent = false;
                        if (isCurrent) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setPosition(playlist.getUri(i), 0);
                        } else
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(i), 0);
                        } else {
                            rewound = false;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter1 = playlistView.getAdapter();
                            if (adapter1 != null)
                                adapter1.notifyDataSetChanged();
                        }

                    }
                    break;

                case 11:
                    if (playlist != null) {
                        audioitem = playlist.getItem(i);
                        // Only cacheable items that are not live streams are downloaded. This
                        // entry differs from group 12 only in passing flag, still true here, where
                        // 12 passes false, and in setting AUTOPLAY true on the fallback intent.
                        if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioitem.uri, false, flag);
                            } else {
                                Intent intent1 = new Intent("com.bririzo.nimratnewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.bririzo.nimratnewsongs.extra.FROM_URI", audioitem.uri);
                                intent1.putExtra("com.bririzo.nimratnewsongs.extra.AUTOPLAY", true);
                                startService(intent1);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;

                case 12:
                    if (playlist != null) {
                        audioitem = playlist.getItem(i);
                        if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isLiveStream())
                            if (audioCacheService != null) {
                                audioCacheService.download(audioitem.uri, false, false);
                            } else {
                                Intent intent1 = new Intent("com.bririzo.nimratnewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.bririzo.nimratnewsongs.extra.FROM_URI", audioitem.uri);
                                intent1.putExtra("com.bririzo.nimratnewsongs.extra.AUTOPLAY", false);
                                startService(intent1);
                            }
                    }

                    break;

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        audioitem = playlist.getItem(i);
                        if (audioitem != null) {
                            String s1 = audioitem.uri;
                            if (audioCacheService.cache != null && s1 != null && s1.length() > 0) {
                                CacheItem.CacheStatus cachestatus = audioCacheService.cache.getStatus(s1);
                                // Only a download in progress is cancelled, by sending CANCEL for
                                // its URI to FileDownloader. Other statuses, including QUEUED, are
                                // left as they are.
                                if (cachestatus != CacheItem.CacheStatus.QUEUED && cachestatus == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent intent2 = new Intent("com.bririzo.nimratnewsongs.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    intent2.putExtra("com.bririzo.nimratnewsongs.extra.FROM_URI", s1);
                                    audioCacheService.startService(intent2);
                                }
                            }
                        }
                    }

                    break;

                case 15:
                    playTrack(i);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 14:
                    playTrack(i);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 19:
                    if (playlist != null) {
                        audioitem = playlist.getItem(i);
                        if (audioitem != null)
                            if (audioCacheService != null) {
                                // The bound service deletes the file directly. Otherwise a DELETE
                                // intent starts the cache service for it.
                                audioCacheService.deleteCachedFile(audioitem.uri);
                            } else {
                                Intent intent1 = new Intent("com.bririzo.nimratnewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.bririzo.nimratnewsongs.extra.FROM_URI", audioitem.uri);
                                startService(intent1);
                            }
                    }
                    break;
            }
            // Every recognised group reports the event as handled, even when its feature switch is
            // off.
            return true;
        }
        return super.onContextItemSelected(menuitem);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean isPlayingCurrentPlaylist() {
        boolean flag;
        // True when the service's playlist is equivalent to ours. Many controls use this to choose
        // between steering the player and just moving the local selection.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
            flag = true;
        else
            flag = false;
        return flag;
    }

    private boolean canWriteSettings() {
        boolean flag = true;
        // Before Marshmallow, writing system settings needs no runtime grant, so this is always
        // true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = Settings.System.canWrite(this);
        }
        return flag;
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        boolean flag;
        // A missing TelephonyManager counts as having a phone.
        if (telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            flag = true;
        else
            flag = false;
        return flag;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int i = view.getId();
            if (i == R.id.play) {
                if (audioService != null) {
                    // Play hands the service our playlist and the local current index, or index 0
                    // when there is no playlist, so a track picked with prev and next while
                    // stopped is the one that starts.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent3 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index;
                    if (playlist != null)
                        index = playlist.getCurrentIndex();
                    else
                        index = 0;
                    intent3.putExtra("com.bririzo.nimratnewsongs.extra.TRACK_INDEX", index);
                    intent3.putExtra("com.bririzo.nimratnewsongs.extra.PLAYER_TYPE", 0);
                    startService(intent3);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (i == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (i == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (i == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service.
                // Otherwise they only move the local current index and redraw the rows.
                if (isPlayingCurrentPlaylist())
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.next) {
                if (isPlayingCurrentPlaylist())
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter1 = playlistView.getAdapter();
                    if (adapter1 != null)
                        adapter1.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
                if (readShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (i == R.id.indicator_repeat) {
                // The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                // Any other mode is left unchanged.
                switch (readRepeatMode()) {
                    default:
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;
        // These are managed dialogs, so each is created once by id and then refreshed in
        // onPrepareDialog on every show. Id 2 is the info view and id 3 is the fetch progress.
        switch (i) {
            default:
                dialog = super.onCreateDialog(i);
                break;

            case 2:
                LayoutInflater layoutinflater = LayoutInflater.from(this);
                trackInfoView = layoutinflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int i1) {
                        // Clearing the flag on OK or cancel stops onSaveInstanceState from
                        // reopening the dialog after recreation.
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }

                }).create();
                break;

            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        // Cancelling the progress dialog aborts the fetch and forgets the item.
                        // Without a task, the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                dialog = progressdialog;
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        // Each info section consists of a heading, a rule line and a text view. All three are
        // shown together when their string is non-empty and hidden together when it is empty.
        if (i == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textview != null)
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textview.setText(trackInfoTitle);
                    else
                        textview.setText(getString(R.string.track_has_no_title));
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view1 = trackInfoView.findViewById(R.id.artist_line);
                TextView textview1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (view1 != null)
                        view1.setVisibility(View.VISIBLE);
                    if (textview1 != null) {
                        textview1.setText(trackInfoArtist);
                        textview1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (view1 != null)
                        view1.setVisibility(View.GONE);
                    if (textview1 != null)
                        textview1.setVisibility(View.GONE);
                }
                View view2 = trackInfoView.findViewById(R.id.album_heading);
                View view3 = trackInfoView.findViewById(R.id.album_line);
                TextView textview2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if (view3 != null)
                        view3.setVisibility(View.VISIBLE);
                    if (textview2 != null) {
                        textview2.setText(trackInfoAlbum);
                        textview2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view2 != null)
                        view2.setVisibility(View.GONE);
                    if (view3 != null)
                        view3.setVisibility(View.GONE);
                    if (textview2 != null)
                        textview2.setVisibility(View.GONE);
                }
                View view4 = trackInfoView.findViewById(R.id.year_heading);
                View view5 = trackInfoView.findViewById(R.id.year_line);
                TextView textview3 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view4 != null)
                        view4.setVisibility(View.VISIBLE);
                    if (view5 != null)
                        view5.setVisibility(View.VISIBLE);
                    if (textview3 != null) {
                        textview3.setText(trackInfoYear);
                        textview3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view4 != null)
                        view4.setVisibility(View.GONE);
                    if (view5 != null)
                        view5.setVisibility(View.GONE);
                    if (textview3 != null)
                        textview3.setVisibility(View.GONE);
                }
                View view6 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View view7 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textview4 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view6 != null)
                        view6.setVisibility(View.VISIBLE);
                    if (view7 != null)
                        view7.setVisibility(View.VISIBLE);
                    if (textview4 != null) {
                        textview4.setText(trackInfoShoutcast);
                        textview4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view6 != null)
                        view6.setVisibility(View.GONE);
                    if (view7 != null)
                        view7.setVisibility(View.GONE);
                    if (textview4 != null)
                        textview4.setVisibility(View.GONE);
                }
                View view8 = trackInfoView.findViewById(R.id.description_heading);
                View view9 = trackInfoView.findViewById(R.id.description_line);
                TextView textview5 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view8 != null)
                        view8.setVisibility(View.VISIBLE);
                    if (view9 != null)
                        view9.setVisibility(View.VISIBLE);
                    if (textview5 != null) {
                        textview5.setText(trackInfoDescription);
                        textview5.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                            scrollview.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }

                            });
                    }
                } else {
                    if (view8 != null)
                        view8.setVisibility(View.GONE);
                    if (view9 != null)
                        view9.setVisibility(View.GONE);
                    if (textview5 != null)
                        textview5.setVisibility(View.GONE);
                }
            }
        } else
        if (i == 3)
            if (trackInfoItem != null) {
                AudioItem audioitem = trackInfoItem;
                if (audioitem.type.isLiveStream()) {
                    if (hasNewHtml(audioitem.uri)) {
                        RemoteInfoTask remoteinfotask = new RemoteInfoTask(new StreamInfoCallback(this, audioitem));
                        trackInfoTask = remoteinfotask;
                        remoteinfotask.execute(new String[] {
                                audioitem.uri
                        });
                    } else {
                        showTrackInfo(audioitem, ShoutcastInfo.empty());
                    }
                } else {
                    AssetInfoCallback assetinfocallback = new AssetInfoCallback(this, audioitem);
                    if (audioitem.isAsset()) {
                        AssetInfoTask assetinfotask = new AssetInfoTask(assetinfocallback);
                        trackInfoTask = assetinfotask;
                        try {
                            String s = audioitem.uri;
                            String s1 = playlist.folder;
                            if (s1 != null && !"".equals(s1))
                                s = (new StringBuilder()).append(s1).append("/").append(s).toString();
                            AssetFileDescriptor assetfiledescriptor = getAssets().openFd(s);
                            assetinfotask.execute(new AssetFileDescriptor[] {
                                    assetfiledescriptor
                            });
                        } catch (IOException ioexception) {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // error callback is posted to the handler.
                            ioexception.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AssetErrorCallback(this, audioitem));
                            }
                        }
                    } else {
                        LocalInfoTask localinfotask = new LocalInfoTask(assetinfocallback);
                        trackInfoTask = localinfotask;
                        localinfotask.execute(new String[] {
                                audioitem.uri
                        });
                    }
                }
            } else if (handler != null)
                handler.post(new NoTrackCallback(this));
    }

    /**
     * Request codes 1 to 3 are the context groups, and 3 maps to TYPE_ALARM. The pending state is
     * cleared in every case, even for codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case 1:
                // An empty grantResults, which comes from an interrupted prompt, counts as denied.
                // setTrackAs uses the pending index saved when the request began.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the write-settings screen. When access was granted, the pending request
        // resumes through setRingtoneWithPermission, which now checks storage. When it was not
        // granted, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * swatchColor is the toolbar color, -1 for none. textColor is handed to applyThemeColors, where
     * -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // Only a real swatch color repaints the control bar. -1 keeps its current background.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    public final void populateContextMenu(ContextMenu contextmenu, int i) {
        // The item id of every entry is the row index, and the group ids 1, 2, 3, 4 and 6 match
        // the cases in onContextItemSelected. Invalid rows get no menu entries.
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, which matches the check in setTrackAs.
            if (ringtoneEnabled && isPhoneAvailable())
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);

        }
    }

    @Override
    public final void onTrackSelected(int i) {
        // Negative positions, which the adapter may report, are ignored.
        if (i < 0) {
        } else {
            playTrack(i);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void setCurrentTime(String s) {
        // The label is cached after the first lookup. The blink timer and stopBlinking use this
        // cached view.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    private void showRefreshProgress() {
        // The refresh item is swapped for a progress layout. If the menu does not exist yet, the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // The flag is cleared in both branches, so a later menu creation does not show stale
            // progress.
            MenuItemCompat.setActionView(refreshMenuItem, null);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = false;
        }
    }

    private void updateSeekBar() {
        // Looked up on every call. The bar stays disabled unless the service is playing this
        // playlist. When the track is prepared, the bar's maximum is the duration, and the
        // position and both time labels are filled, with -1 read as 0:00.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int j = audioService.getCurrentPosition();
                    if (j != -1)
                    {
                        seekBar.setProgress(j);
                        setCurrentTime(TimeFormatter.format(j));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    j = audioService.getDuration();
                    if (j != -1)
                        setTotalTime(TimeFormatter.format(j));
                    else
                        setTotalTime("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int k, boolean flag) {
                        // Only user drags seek, and only while the service is on this playlist.
                        // Programmatic progress updates arrive with fromUser false and are
                        // ignored.
                        if (flag && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(k);
                            setCurrentTime(TimeFormatter.format(k));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }

                });
                // Runs on every successful refresh, so the buttons follow the player after each
                // state change.
                updatePlayPauseButtons(audioService.isPlaying());
            }
    }

    private void setTrackTitle(String s) {
        // The text is recorded even when the view is missing, so onSaveInstanceState can keep it.
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.bririzo.nimratnewsongs.Audio245333.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio245333_PlaylistManager.class);
        // The manager receives a template playlist, with name, modes and class but no items,
        // through its static holder. The intent carries the four array resource ids to expand from
        // and asks for a save afterwards. PLAYLIST_EXPANDED later hands the result back.
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.name = "Audio245333/playlist_726167_686881_245333";
        playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistexpander.shuffleMode = readShuffleMode();
        playlistexpander.repeatMode = readRepeatMode();
        playlistexpander.className = getClass().getName();
        Audio245333_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio245333_track_files);
        intent.putExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio245333_track_titles);
        intent.putExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio245333_track_descriptions);
        intent.putExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio245333_track_types);
        intent.putExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.FILENAME", "Audio245333_playlist.json");
        intent.putExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress shows until PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING, hides
        // it.
        showRefreshProgress();
    }

    private void refreshPlaylistView() {
        if (playlistView != null) {
            // The adapter is created once with this activity as its listeners. Later calls only
            // swap its playlist.
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter playlistadapter = (PlaylistAdapter) playlistView.getAdapter();
                if (playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null) {
                // Scrolls back to the row saved by savePlaybackState, or to the top when none is
                // saved.
                int i = sharedpreferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(i);
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean flag = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts track 0 if the player is stopped, or if it is paused on some
                // other playlist. The check is evaluated as isStopped or (isPaused and not on this
                // playlist).
                if (audioService.isStopped() || audioService.isPaused() && !flag) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
            startCacheSync();
        }
    }

    /**
     * Runs CacheSyncTask once per start, when the screen has a playlist and the cache service is
     * connected.
     */
    private void startCacheSync() {
        if (playlist != null && audioCacheService != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences sharedpreferences = getSharedPreferences("com.bririzo.nimratnewsongs.AudioActivity", MODE_PRIVATE);
        Playlist.RepeatMode repeatmode = null;
        if (sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatmode == null)
            if (playlist != null)
                repeatmode = playlist.repeatMode;
            else
            if (audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = Playlist.RepeatMode.OFF;
        return repeatmode;
    }

    private Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences sharedpreferences = getSharedPreferences("com.bririzo.nimratnewsongs.AudioActivity", MODE_PRIVATE);
        Playlist.ShuffleMode shufflemode = null;
        if (sharedpreferences != null)
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shufflemode == null)
            if (playlist != null)
                shufflemode = playlist.shuffleMode;
            else
            if (audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        return shufflemode;
    }

    private void savePlaybackState() {
        if (layoutManager == null) {
        } else {
            // -1 (no fully visible row) is saved as 0. The player state name and current index are
            // saved only when a playlist exists.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null) {
                android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.bririzo.nimratnewsongs.Audio245333.PlaylistManager.action.SAVE", null, this, Audio245333_PlaylistManager.class);
        intent.putExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.FILENAME", "Audio245333_playlist.json");
        // The manager reads the playlist from its static holder. Only the file name travels in the
        // intent.
        Audio245333_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ignores every player broadcast while the service is on a different playlist, so another
     * screen's playback never changes these controls. On state changes it updates the title,
     * buttons, blinking and seek bar, and then redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.bririzo.nimratnewsongs.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.STATE");
                    intent.getIntExtra("com.bririzo.nimratnewsongs.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the broadcast carries no state or an unknown name.
                    AudioService.PlayState playState = AudioService.PlayState.valueOf(state);
                    switch (playState) {
                        case Preparing:
                            // Preparing already shows the pause button and clears progress, before
                            // any position exists.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stop blanks the title unless it already shows the no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.bririzo.nimratnewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int i = intent.getIntExtra("com.bririzo.nimratnewsongs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(i);
                        setCurrentTime(TimeFormatter.format(i));
                    }
                } else if ("com.bririzo.nimratnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String s = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.NOW_PLAYING_TEXT");
                    if (s == null || s.length() == 0) {
                        // Empty text becomes the no-track string. Non-empty text arriving while
                        // the player is stopped is shown as blank instead, unless the title
                        // already shows the no-track text.
                        s = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlayState() == AudioService.PlayState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            s = "";
                        }
                    }
                    setTrackTitle(s);
                } else if ("com.bririzo.nimratnewsongs.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.bririzo.nimratnewsongs.broadcast.ERROR".equals(action)) {
                    String s1 = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.ERROR_MESSAGE");
                    // The error message is shown in the title line. A broadcast without one
                    // changes nothing.
                    if (s1 != null) {
                        setTrackTitle(s1);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // A download asked for with auto-play plays its track as a row tap does.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (playlist != null && intent.getBooleanExtra("com.bririzo.nimratnewsongs.extra.AUTOPLAY", false)) {
                String s = intent.getStringExtra("com.bririzo.nimratnewsongs.extra.FROM_URI");
                // The row is found by an exact URI match. Only the first matching row plays, and a
                // URI that is not in the playlist does nothing.
                for (int i = 0; i < playlist.size(); i++)
                    if (s != null && s.equals(playlist.getUri(i))) {
                        playTrack(i);
                        break;
                    }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bririzo.nimratnewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.bririzo.nimratnewsongs.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Applies the manager's results. Both a load and an expansion take the new playlist from the
     * manager's static holder, apply the saved modes, sync the service and redraw. A failed load
     * falls back to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bririzo.nimratnewsongs.Audio245333.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatmode;
                Playlist.ShuffleMode shufflemode;
                Playlist loaded;
                boolean serviceFollows;
                // serviceFollows is decided before the playlist is replaced: true when the service
                // holds no playlist, or one equivalent to the old one, so the service follows the
                // reload. A service on another playlist is changed only through
                // syncServicePlaylist.
                if (audioService == null) {
                    serviceFollows = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        serviceFollows = true;
                    } else if (!servicePlaylist.isSameAs(playlist)) {
                        serviceFollows = false;
                    } else {
                        serviceFollows = true;
                    }
                }
                repeatmode = readRepeatMode();
                shufflemode = readShuffleMode();
                loaded = Audio245333_PlaylistManager.getCurrentPlaylist();
                // A load with no playlist in the holder changes nothing. Otherwise the result is
                // saved back straight away, and the seek bar and blink are restored for a paused
                // player.
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayState() == AudioService.PlayState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.bririzo.nimratnewsongs.Audio245333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.bririzo.nimratnewsongs.Audio245333.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceFollows;
                if (audioService == null) {
                    serviceFollows = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        serviceFollows = true;
                    } else if (!servicePlaylist.isSameAs(playlist)) {
                        serviceFollows = false;
                    } else {
                        serviceFollows = true;
                    }
                }
                Playlist.RepeatMode repeatmode = readRepeatMode();
                Playlist.ShuffleMode shufflemode = readShuffleMode();
                Playlist expanded = Audio245333_PlaylistManager.getCurrentPlaylist();
                // The expansion is handled like a load, except that the manager already saved it
                // because SAVE_AFTER_EXPANDING was set, and refresh progress is hidden even when
                // no playlist came back.
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.bririzo.nimratnewsongs.Audio245333.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.bririzo.nimratnewsongs.Audio245333.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.bririzo.nimratnewsongs.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // Only ERROR_EXPANDING hides progress. Other error statuses are ignored.
                    // valueOf throws for an unknown status name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(s);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the disk and the player, in the background and row by row. A
     * downloaded flag is cleared when storage is unreadable or the file is gone. Queued items
     * start downloading when the network is up. Play marks left on tracks that are not current are
     * reset, and the current track gets STREAMING, PLAYING or PAUSED. Without a player, only the
     * downloaded flags are checked.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute. The loop reads the playlist and both services
         * through this reference from the worker thread.
         */
        Audio245333 activity;

        @Override
        protected final Object doInBackground(Object aobj[]) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String s = Environment.getExternalStorageState();
                boolean storageReadable;
                // A read-only mount still counts as readable, so downloaded files are kept there.
                if ("mounted".equals(s) || "mounted_ro".equals(s))
                    storageReadable = true;
                else
                    storageReadable = false;
                boolean connected = NetworkUtils.isConnected();
                if (activity.audioService != null)
                {
                    // When the service is on another playlist, current-track handling below is
                    // disabled through onThisPlaylist.
                    boolean onThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioitem;
                    if (onThisPlaylist)
                        audioitem = activity.audioService.getCurrentItem();
                    else
                        audioitem = AudioItem.empty();
                    int j = activity.playlist.size();
                    for (int i = 0; i < j && !isCancelled(); i++)
                    {
                        AudioItem audioitem1 = activity.playlist.getItem(i);
                        if (audioitem1 != null)
                        {
                            String s1 = audioitem1.uri;
                            boolean isCurrent;
                            if (audioitem != null && audioitem1.uri != null && audioitem.uri != null)
                                isCurrent = AudioItem.normalizeUri(audioitem1.uri).equalsIgnoreCase(AudioItem.normalizeUri(audioitem.uri));
                            else
                                isCurrent = false;
                            if (activity.audioCacheService.isCached(s1))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getItem(s1);
                                // getItem is expected to return an entry for a cached URI.
                                if (cacheitem.downloaded && !(storageReadable && activity.isCachedFileAvailable(s1)))
                                {
                                    activity.audioCacheService.setDownloaded(s1, false);
                                    changed = true;
                                }
                                CacheItem.CacheStatus cachestatus = cacheitem.status;
                                // Queued items start only while connected, and never for live
                                // streams or items that cannot be cached.
                                if (connected && cachestatus == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (audioitem1.isCacheable() && !audioitem1.type.isLiveStream())
                                        activity.audioCacheService.download(audioitem1.uri, false, false);
                                } else
                                if ((cachestatus == CacheItem.CacheStatus.PLAYING || cachestatus == CacheItem.CacheStatus.STREAMING) && (!onThisPlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(s1, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing, depending
                            // on whether the service streams, and PAUSED when paused. A stopped
                            // player leaves the row unchanged.
                            if (onThisPlaylist && isCurrent)
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(s1, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else
                                    {
                                        activity.audioCacheService.setStatus(s1, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else
                                if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(s1, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                        }
                    }
                } else
                {
                    int k = activity.playlist.size();
                    for (int i = 0; i < k && !isCancelled(); i++)
                    {
                        AudioItem audioitem2 = activity.playlist.getItem(i);
                        if (audioitem2 != null)
                        {
                            String s4 = audioitem2.uri;
                            if (activity.audioCacheService.isCached(s4) && activity.audioCacheService.getItem(s4).downloaded && !(storageReadable && activity.isCachedFileAvailable(s4)))
                            {
                                activity.audioCacheService.setDownloaded(s4, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // changed tells onPostExecute whether any entry was modified and the rows need a
            // redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean boolean1 = (Boolean)obj;
            // The rows are redrawn only when something changed, the task was not cancelled, and
            // the list view still exists.
            if (!isCancelled() && boolean1.booleanValue() && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
