/*
 * An activity that lists one playlist in a RecyclerView and controls playback through a bound
 * AudioService, sending it intents for play, pause, skip and stop and reading its state directly.
 * onStart binds AudioService and AudioCacheService and registers four broadcast receivers, and
 * onStop undoes all of it, so service-backed UI is only live between those two calls. The playlist
 * is either built at once from resource arrays or obtained through the playlist manager service,
 * which loads, expands and saves it and broadcasts when each step finishes. Each new playlist
 * reaches the service through syncServicePlaylist and the list through setupPlaylistList. Shuffle
 * and repeat modes persist in shared preferences, setting a track as a system sound first passes
 * write-settings and storage permission checks, and the track-info dialogs are filled by
 * background lookups whose results land in the trackInfo fields.
 */
package com.velrira.djhouseremixoffline;

import android.Manifest;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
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

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click and context-menu listener for both its own transport buttons and the rows of
 * PlaylistAdapter; row actions arrive as a playlist index plus a group id that names the action.
 */
public class Audio213377 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstStart = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background colour of the music controls strip, taken from the toolbar swatch when
     * onToolbarSwatchReady gets one.
     */
    private int toolbarColor;
    /**
     * -1 means the label id has not been looked up yet; onCreate fills it once, and it supplies
     * the app name for share text when no track text is available.
     */
    int appLabelId = -1;

    /**
     * Sound type waiting on a permission answer: 1 ringtone, 2 notification sound, 3 alarm, or -1
     * when nothing waits. The same number is used as the permission request code so
     * onRequestPermissionsResult can map it back.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index of the track that the pending sound request applies to; it is always reset to
     * -1 together with pendingRequestType.
     */
    private int pendingRequestTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Starting tint for the transport controls and active mode icons; applyThemeColors replaces it
     * when an explicit colour is given or the toolbar theme resolves.
     */
    private int accentColor = ~0x20000000;
    /**
     * Tint for inactive shuffle and repeat icons; applyThemeColors first copies accentColor into
     * it and then dims it when the toolbar theme resolves.
     */
    private int dimColor = ~0x20000000;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; many paths test it for
     * null because the connection arrives asynchronously after bindService.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so onStart does not bind a second time while the connection
     * is still pending, and so onStop unbinds even if the connection never arrived.
     */
    private boolean bindRequested = false;

    /**
     * Text shown in the track-info dialog; showTrackInfo fills these, updateTrackInfo copies them
     * into views, and they go into the saved bundle so the dialog survives recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied after layout by updateTrackInfo.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is open; cleared by its OK button or cancel. onCreate also uses it to
     * request the playlist with a max age of 0 so it is reloaded at once.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    TrackInfoLoader trackInfoTask;
    /**
     * Item whose info is being fetched. handleStreamInfo compares results against it by identity,
     * so clearing or replacing it makes late results from an older lookup be ignored.
     */
    AudioItem pendingTrackItem;
    /**
     * Uri compared by isNewBadHtml to decide whether a live stream gets a fresh metadata fetch; it
     * is saved and restored under the key "LastBad7Html". Marked volatile because it can be read
     * from a thread other than the one that writes it.
     */
    volatile String lastBadHtml;

    /**
     * True only when onCreate ran without a saved bundle. Both onServiceConnected and
     * setupPlaylistList check and clear it, so whichever first sees both a playlist and a service
     * starts track 0 at most once.
     */
    private boolean needsInitialLoad;

    /**
     * Playlist behind the list; it can be swapped for the service's own instance in
     * onServiceConnected or for the manager's result in PlaylistManagerReceiver, after which both
     * sides share one object.
     */
    private Playlist playlist;

    /**
     * Looked up lazily; updatePlayPauseButtons keeps exactly one of the two visible.
     */
    private ImageButton pauseButton, playButton;

    private AudioCacheService audioCacheService;
    /**
     * Also receives the return value of bindService in onStart, so it can be true before the
     * connection callback has run.
     */
    private boolean cacheBound;

    /**
     * Whether the playlist goes through the playlist manager; it decides saving in onStop,
     * reloading in onRestart and whether the refresh action is offered.
     */
    private boolean playlistExpandable;

    /**
     * Set when a configuration change retains an instance and cleared in every onPause.
     */
    private boolean configRetained;

    /**
     * Each receiver field is non-null only while registered, which lets onStart register once and
     * onStop unregister once.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the bundle and restored in onCreate.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView totalTimeView, currentTimeView, trackTitleView;

    /**
     * Exists only when the menu was built with needRefreshAction set; otherwise the refresh item
     * is removed and this stays null.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    /**
     * Remembers that the refresh spinner was requested before the menu existed;
     * onCreateOptionsMenu shows it once the item is there.
     */
    private boolean startProgressPending;

    private CacheSyncTask cacheTask;

    /**
     * All five start true; each gates both its context-menu entry and the handler for that entry.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true,
            shareMenuEnabled = true;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private boolean blinkOn = false;
    /**
     * Each run flips the current-time view between visible and hidden, producing a blink; it is
     * started while playback is paused and stopped on Preparing, Playing and Stopped.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created with the activity, so posts run on the main thread; used to move dialog and toast
     * work out of callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and elapsed time, then reposts itself every 1000 ms only while the
     * service reports playing, so the loop stops on its own after a pause or stop. A position of
     * -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service rather than the service itself, so the
            // object is taken through serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A service already paused when this screen connects starts the blink right away,
            // matching what the Paused broadcast would have done.
            if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list that is the same playlist, this
                // screen adopts the service's instance so both share one current index and player
                // state; if the service plays a different playlist nothing is changed.
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    // With no list or an empty one in the service, this screen's playlist becomes
                    // the service's list, with the error count and auto-resume reset.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                // A fresh start without saved state plays track 0 as soon as both service and
                // playlist exist, on the same terms as setupPlaylistList, which consumes the same
                // flag when the playlist arrives after the service.
                if (needsInitialLoad) {
                    // Track 0 starts only when the service is stopped, or paused on another
                    // playlist; a service that is already playing, or paused on this same list, is
                    // left alone.
                    if (audioService.isStopped() || (audioService.isPaused()
                            && ! playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    needsInitialLoad = false;
                }
            }

            // Icons follow the stored modes, which can differ from the service's until the user
            // changes them.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once bound, the cache service is switched to this screen's cache file before any
            // sync is attempted.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("Audio213377_cache.dat");
            // The sync marks this screen's own cache: when another file is active, this one is
            // loaded later and AudioCacheServiceReceiver runs the sync then.
            if (! audioCacheService.isActive("Audio213377_cache.dat")) {
                return;
            }
            // The sync task reads the activity's fields directly from its background thread, so it
            // is given a reference to this activity.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio213377.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    private CacheLoader cacheLoader;

    @Override
    protected void onPause() {
        // Saves the list scroll position and the playlist's player state and current index while
        // the activity can still be killed afterwards.
        super.onPause();

        savePlaybackState();

        configRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start so a changed preference applies after returning to the screen.
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            // The START action and player type 0 go with the bind so the service is created if it
            // is not running yet.
            Intent serviceIntent = new Intent("com.velrira.djhouseremixoffline.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.velrira.djhouseremixoffline.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop releases it when the flag is set.
        cacheBound = bindService(new Intent("com.velrira.djhouseremixoffline.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // One receiver handles all five playback broadcasts; AudioServiceReceiver ignores them
            // unless the service is playing this screen's playlist.
            IntentFilter filter = new IntentFilter("com.velrira.djhouseremixoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.velrira.djhouseremixoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velrira.djhouseremixoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.velrira.djhouseremixoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.velrira.djhouseremixoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velrira.djhouseremixoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velrira.djhouseremixoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Broadcasts from the playlist manager are scoped to this screen by the class name in
            // their actions.
            IntentFilter filter = new IntentFilter("com.velrira.djhouseremixoffline.Audio213377.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velrira.djhouseremixoffline.Audio213377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velrira.djhouseremixoffline.Audio213377.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velrira.djhouseremixoffline.Audio213377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velrira.djhouseremixoffline.Audio213377.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velrira.djhouseremixoffline.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Runs before the service connects, so on a cold start it finds no service and disables
        // the seek bar; onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written out on every stop unless the manager is already saving
        // it, so reorders and index changes survive process death.
        if (playlistExpandable && ! Audio213377_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling only sets the task's flag; the loop in doInBackground checks it once per
        // track.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its connection is released too.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so they are looked up again after the next start; a null trackTitleView also
        // makes updateSeekBar rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Drops any refresh spinner, since manager broadcasts cannot reach this screen while its
        // receiver is unregistered.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A lookup still running when the activity is destroyed is cancelled, and the pending item
        // cleared, so no result is applied afterwards.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    private String getNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, writer)" with only the non-empty parts, and for URL items
        // appends the uri after a space. For example title "Intro" with no album, artist "DJ" and
        // writer "MC" gives "Intro (DJ, MC)". Without a title only the uri is used, and the result
        // is always wrapped in the listening_to string.
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                nowPlaying += title;

                String album = item.album;
                String artist = item.artist;
                String writer = item.writer;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasWriter = writer != null && writer.length() > 0;

                if (hasAlbum || hasArtist || hasWriter) {
                    nowPlaying += " (";

                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasWriter) {
                            nowPlaying += ", " + writer;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasWriter) {
                            nowPlaying += ", " + writer;
                        }
                    } else if (hasWriter) {
                        nowPlaying += writer;
                    }

                    nowPlaying += ")";
                }

                if (item.isUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                title = item.uri;

                if (title != null && title.length() > 0) {
                    nowPlaying += item.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio213377_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, so the answer is computed the same way for every
        // instance.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio213377_activity_title);

        // The music controls come from a stub; with NO_ID as the inflated id, the inflated root
        // keeps the id from its own layout, and if nothing inflates the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons may already be set by earlier lookups, so each is looked up only if still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio213377.this);
        recyclerView.setLayoutManager(layoutManager);

        // Only looked up when still -1, so a value set earlier is kept.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        boolean wasGettingTrackInfo = false;
        // Restores dialog, title and refresh state from a recreation; a saved pending item means
        // the info lookup was interrupted and must be redone.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                wasGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh launch, not a recreation, may start playback by itself.
        this.needsInitialLoad = (savedInstanceState == null);

        // If the manager is not already loading this playlist, decide here how to obtain it:
        // through the manager for expandable playlists, or built directly from resources
        // otherwise.
        if (! Audio213377_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio213377_track_types,
                    R.array.Audio213377_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. When the info dialog was open or
                // being fetched, 0 is sent instead so the saved playlist is treated as expired and
                // the manager does not return it as is.
                int expiration = showingTrackInfo || wasGettingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(expiration);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored shuffle and repeat modes applied, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio213377/playlist_690359_611519_213377";
                expander = expander.fromResources(this, R.array.Audio213377_track_files,
                        R.array.Audio213377_track_titles,
                        R.array.Audio213377_track_descriptions,
                        R.array.Audio213377_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                this.playlist = expander.build();
                setupPlaylistList();
            }
        } else {
            // The manager is already loading, for example after a rotation mid-load, so no new
            // request is made and this screen waits for its broadcast; the expandable flag is only
            // recomputed when there is no saved value.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio213377_track_types,
                        R.array.Audio213377_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio213377_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colours from the theme; onToolbarSwatchReady calls it
        // again later with a concrete colour.
        applyThemeColors(-1);
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings is a separate grant that must be checked at runtime;
        // on earlier versions it is always treated as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched;
        // onPrepareDialog does the work for both each time they are shown.
        switch (id) {
            case 2:
                // The info view is kept in a field because updateTrackInfo and onSaveInstanceState
                // read it after the dialog exists.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The artwork is loaded only when the dialog is created, not on each later
                // showing.
                loadTrackInfoImage();
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup, clears the pending item so
                // any late result is dropped, and removes the dialog so it is rebuilt next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is pinned to the toolbar with its own icon; otherwise the item is
        // removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item survives only for playlists that can be refreshed; a spinner requested
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                // The share text comes from the service when it has a prepared track, from the
                // playlist's current item otherwise, and falls back to the app name when both give
                // nothing.
                String trackTitle = "";

                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The service's no_track placeholder is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.isUrl()) {
                            if (trackTitle.length() > 0) {
                                trackTitle += " ";
                            }
                            trackTitle += item1.uri;
                        }
                    }
                } else if (playlist != null) {
                    int position = playlist.getCurrentIndex();
                    if (position != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        trackTitle = getNowPlayingText(item1);
                    }
                }

                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop: {
                // Stop is sent as a service intent built from the service's own action and class,
                // so it goes through the service's command handling.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before expanding so the list can be put back where
                // it was once the new playlist is shown.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // handled stays false for both shuffle items, so super.onOptionsItemSelected also
            // receives them after the mode is changed.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat items only count as handled when a playlist exists; otherwise they fall
            // through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Scrolls to the current track, or reports that there is none when the playlist is
                // missing or has no current index.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // Every item added by onTrackContextMenu carries the playlist index as its id and the
        // action as its group; an id of -1 is passed to super.
        int index = item.getItemId();
        if (index == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1: {
                    // Sound items check the write-settings grant first: when it is missing, that
                    // request runs first and onActivityResult then continues to the storage
                    // permission step.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }

                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            // Shares the chosen row's text, not the currently playing track's, and
                            // shows an error toast when the row or playlist is missing.
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                String trackTitle = getNowPlayingText(item1);
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                case 6: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        // The item is stored before showDialog(3) because onPrepareDialog reads it
                        // from pendingTrackItem to start the lookup.
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            pendingTrackItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        // Downloads only downloadable, non-live items. With the cache service
                        // bound the call is direct; otherwise a DOWNLOAD intent starts the service
                        // with the uri and autoplay set.
                        if (item1 != null && item1.isDownloadable()) {
                            if (! item1.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item1.uri, false, true);
                                } else {
                                    Intent serviceIntent = new Intent("com.velrira.djhouseremixoffline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.velrira.djhouseremixoffline.extra.FROM_URI", item1.uri);
                                    serviceIntent.putExtra("com.velrira.djhouseremixoffline.extra.AUTOPLAY", true);
                                    startService(serviceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null && item1.isDownloadable()) {
                            if (! item1.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    // Same as the previous group but with autoplay off, in both
                                    // the direct call and the intent.
                                    audioCacheService.download(item1.uri, false, false);
                                } else {
                                    Intent serviceIntent = new Intent("com.velrira.djhouseremixoffline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.velrira.djhouseremixoffline.extra.FROM_URI", item1.uri);
                                    serviceIntent.putExtra("com.velrira.djhouseremixoffline.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancelling needs the bound cache service; without it the request is dropped.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                }

                case 14: {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause only applies when the service plays this playlist and the chosen
                        // row is its current track.
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentItem) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        // Stop uses the same current-track check as pause.
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentItem) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }

                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        // For the current track the service seeks to 0 and the cached size is
                        // reset; for other rows only the size is reset, and only when the cache
                        // service is bound.
                        if (isCurrentItem) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUriAt(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUriAt(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        // Rows are redrawn whenever a cached size was reset, so their state text
                        // reflects it.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            // Deletes the cached copy of the row's uri, through the bound service
                            // or through a DELETE intent when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item1.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.velrira.djhouseremixoffline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.velrira.djhouseremixoffline.extra.FROM_URI", item1.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the checked shuffle and repeat items always match
        // the stored modes.
        MenuItem shuffleModesItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModesItem != null) {
            SubMenu subMenu = shuffleModesItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedItemId;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                    default:
                        checkedItemId = R.id.shuffle_mode_off;
                        break;

                    case SHUFFLE:
                        checkedItemId = R.id.shuffle_mode_on;
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModesItem = menu.findItem(R.id.repeat_mode);
        if (repeatModesItem != null) {
            SubMenu subMenu = repeatModesItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItemId;
                switch (repeatMode) {
                    case OFF:
                    default:
                        checkedItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indices are ignored, so a row that is no longer bound starts nothing.
        if (index >= 0) {
            playTrackAt(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index) {
        // Indices that are not valid for the playlist get no menu items at all.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry is only offered when the row has an item to describe.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone radio, matching the check
            // setAsSound applies again later.
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live from the open dialog, since it is only stored in the
        // field at save time.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears it again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play hands this screen's playlist to the service and starts it at the playlist's
            // current index, or at 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.velrira.djhouseremixoffline.extra.TRACK_INDEX", index);
                    intent.putExtra("com.velrira.djhouseremixoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause goes through the service's pause action and does not check which playlist
                // it holds.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else {
                // When the service plays this playlist, prev and next go to the service; otherwise
                // only the local cursor moves and the rows are redrawn, without starting playback.
                if (viewId == R.id.prev) {
                    if (isPlaylistPlaying()) {
                        Intent serviceIntent = new Intent(audioService.getRewindAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (viewId == R.id.next) {
                    if (isPlaylistPlaying()) {
                        Intent serviceIntent = new Intent(audioService.getSkipAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (viewId == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (viewId == R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                    // its own toast.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                }
            }
        }
    }

    private void setupPlaylistList() {
        // Creates the adapter once and afterwards only swaps its playlist, keeping the
        // RecyclerView's adapter and scroll state.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio213377));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
            if (mPrefs != null) {
                // Scrolls back to the first fully visible row saved by savePlaybackState, or to
                // the top when none was saved.
                int listIndex = mPrefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // The other place the fresh-start playback can happen, covering the case where the
            // playlist arrives after the service connected.
            if (needsInitialLoad && playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                boolean playingPlaylist = playlist.isSamePlaylist(activePlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! playingPlaylist)) {
                    playTrackAt(0);
                }
                needsInitialLoad = false;
            }
        }
    }

    private void playTrackAt(int index) {
        // The index is set on the playlist first so the row highlight and the list handed to the
        // service agree.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; when there is no adapter or no item at that index,
        // nothing is sent to the service.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.velrira.djhouseremixoffline.extra.TRACK_INDEX", index);
                startService(intent);

                // Cleared so the next updateSeekBar writes the new track's title.
                trackTitleView = null;

                // If the connection is not up yet, the same play intent is used for a bind so the
                // seek bar updates once onServiceConnected runs.
                if (! serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Both modes are kept in one shared preferences file that is not tied to this activity,
        // under REPEAT_MODE and PLAYLIST_MODE.
        SharedPreferences settings = getSharedPreferences("com.velrira.djhouseremixoffline.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String savedString = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // The stored enum name is turned back into a value; OFF is the default when nothing is
            // stored.
            repeatMode = Playlist.RepeatMode.valueOf(savedString);
        }

        // The playlist, the service and then OFF are consulted only when no value came from
        // preferences.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSharedPreferences("com.velrira.djhouseremixoffline.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            // Same lookup as getRepeatMode, with SEQUENTIAL as the default.
            String savedString = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedString);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private boolean isPlaylistPlaying() {
        // True when the service holds this same playlist, whether or not it is currently playing;
        // many controls use it to decide if the service acts on this screen's list.
        return audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, when no row is fully visible, is saved as
            // 0.
            int firstVisibleItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPos == -1) {
                firstVisibleItemPos = 0;
            }

            SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
            if (mPrefs != null) {
                SharedPreferences.Editor ed = mPrefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisibleItemPos);
                    if (playlist != null) {
                        // The player state is stored by enum name together with the current index.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists refresh on restart: EXPANDED triggers a new expansion and
        // SAVED a load with a one-day max age, 86,400,000 ms.
        if (playlistExpandable) {
            AdManager.reload();

            PlaylistStatus status = Audio213377_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.velrira.djhouseremixoffline.Audio213377.PlaylistManager.action.SAVE", null,
                this, Audio213377_PlaylistManager.class);
        intent.putExtra("com.velrira.djhouseremixoffline.PlaylistManager.extra.FILENAME",
                "Audio213377_playlist.json");
        // The playlist is handed to the manager through a static setter before the SAVE intent
        // starts it, since the intent carries only the file name.
        Audio213377_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.velrira.djhouseremixoffline.Audio213377.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio213377_PlaylistManager.class);
        // The expander builds an empty template playlist with this screen's storage key and modes;
        // the manager fills it from the resource ids in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio213377/playlist_690359_611519_213377";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio213377_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.velrira.djhouseremixoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio213377_track_files);
        intent.putExtra("com.velrira.djhouseremixoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio213377_track_titles);
        intent.putExtra("com.velrira.djhouseremixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio213377_track_descriptions);
        intent.putExtra("com.velrira.djhouseremixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio213377_track_types);
        intent.putExtra("com.velrira.djhouseremixoffline.PlaylistManager.extra.FILENAME",
                "Audio213377_playlist.json");
        // Asks the manager to save the expanded playlist, so the next load can reuse it.
        intent.putExtra("com.velrira.djhouseremixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the spinner until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        showRefreshAction();
    }

    private void loadPlaylist(long minimumAge) {
        Intent intent = new Intent("com.velrira.djhouseremixoffline.Audio213377.PlaylistManager.action.LOAD",
                null, this, Audio213377_PlaylistManager.class);
        intent.putExtra("com.velrira.djhouseremixoffline.PlaylistManager.extra.FILENAME",
                "Audio213377_playlist.json");
        // The argument goes into the MAX_AGE_MILLISECS extra: 0 after an open info dialog, a day
        // otherwise.
        intent.putExtra("com.velrira.djhouseremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumAge);
        startService(intent);
    }

    private void requestSoundPermission(int type, int index) {
        pendingRequestType = type;
        pendingRequestTrack = index;

        // Storage permission is needed before the track can be set as a sound; when it is missing
        // the sound type becomes the request code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If the user declined before, an explanation dialog comes first; only its positive
            // button issues the request, and negative or cancel clear the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        (dialog, which) -> {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio213377.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingRequestTrack =-1;
                                    break;
                            }
                        }, (dialog) ->  {
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With the permission already granted the sound is set at once and the pending request
            // cleared.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // Shuffling the local list reorders it in place.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;

            // The service's list is shuffled only when its order differs from the local one; when
            // both are the same instance or already match, a second shuffle is avoided.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ?
                          ! activePlaylist.hasSameOrder(playlist) : true)) {
                activePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getSharedPreferences("com.velrira.djhouseremixoffline.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The new mode is stored by name so getShuffleMode returns it on the next read.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused and its text replaced, so quick mode toggles do not queue
            // several messages.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SEQUENTIAL restores the plain shuffle icon in the dim colour; SHUFFLE only changes
            // the tint to the accent colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Repeat goes straight to the service and to the local playlist, then is stored under
        // REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getSharedPreferences("com.velrira.djhouseremixoffline.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
            // drawable and differ only by colour.
            switch (repeatMode) {
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private String getSoundTypeName(int type) {
        String name;

        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private void setAsSound(int index, int type) {
        // Setting a sound needs mounted external storage; otherwise a toast names the sound type
        // that could not be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // Live streams cannot become a sound and ringtones need a phone radio; both
                    // cases end in a toast instead of starting the service.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio213377.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if ((!hasCellularPhone()) && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio213377.this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService gets the item, the playlist's folder and the
                            // sound type, and reports back through broadcasts that
                            // SetRingtoneReceiver listens for.
                            Intent intent = new Intent(Audio213377.this, SetRingtoneService.class);
                            intent.putExtra("com.velrira.djhouseremixoffline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.velrira.djhouseremixoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.velrira.djhouseremixoffline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as having a phone, so only a reported
        // PHONE_TYPE_NONE hides ringtone actions.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAction() {
        // With the menu built the spinner replaces the refresh item; otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            // The pending flag is cleared even without a menu item, so a later menu build does not
            // show a stale spinner.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressPending = false;
    }

    private void updateSeekBar() {
        // The seek bar is found again on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // It is enabled only while the service holds this playlist; for any other list it is
            // disabled and left untouched.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is the track duration, so progress values are the same units as
                    // the service's positions.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The updater is posted only while playing; it stops rescheduling itself once
                    // playback halts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist;
                        // programmatic setProgress calls pass fromUser false and do nothing here.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even if the view is missing so it can still be saved and restored.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing on another playlist counts as not playing here, so this screen shows play
        // instead of pause.
        isPlaying = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestType = type;
        pendingRequestTrack = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Opens the system screen for this package's write-settings grant; the
                            // result comes back to onActivityResult under request code 50.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.velrira.djhouseremixoffline"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Negative, other buttons and cancel all clear the pending request.
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                            break;
                    }
                }, (dialog) -> {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The same click listener serves both buttons; the which argument tells them apart.
        AlertDialog alertDialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the trackInfo fields on every showing; dialog 3 starts the
        // lookup for pendingTrackItem.
        if (id == 2) {
            updateTrackInfo();
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Non-live items are read from their audio data: assets through an AssetInfoTask,
                // other uris through a FileTrackInfoTask.
                if (! item.type.isLiveStream()) {
                    pendingTrackItem = item;

                    TrackInfoCallback listener = new Audio213377TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;

                        try {
                            // An asset path gets the playlist folder as prefix when one is set;
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String trackFile = item.uri;
                            String audioFolder = playlist.folder;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                trackFile = audioFolder + "/" + trackFile;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackFile);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and the
                            // error task is posted rather than run here, inside dialog
                            // preparation.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Audio213377ErrorTask(this));
                            }
                        }
                    } else {
                        FileTrackInfoTask fileTrackInfoTask = new FileTrackInfoTask(listener);
                        trackInfoTask = fileTrackInfoTask;
                        fileTrackInfoTask.execute(new String[]{item.uri});
                    }
                } else {
                    // A live stream gets a metadata fetch only when its uri differs from
                    // lastBadHtml; otherwise the dialog is shown with empty stream info.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask.Listener listener = new Audio213377MetadataCallback(this, item);
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
            } else {
                // With no pending item, for example after the lookup was cancelled, only an error
                // toast is posted.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.error_loading_track_info));
                        }
                    });
                }
            }
        }
    }

    /**
     * Fills the track-info dialog (id 2) from the trackInfo fields.
     */
    void updateTrackInfo() {
        // Only fills the dialog while it is marked as showing; each section below is shown with
        // its heading and divider only when its text is non-empty, and hidden as a group
        // otherwise.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    // A missing title is replaced by the track_has_no_title string instead of
                    // being hidden like the other fields.
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            // Setup artist metadata views.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (infoText != null) {
                    infoText.setText(trackInfoArtist);
                    infoText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
            }

            // Setup album metadata views.
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (infoText != null) {
                    infoText.setText(trackInfoAlbum);
                    infoText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
            }

            // Setup year metadata views.
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (infoText != null) {
                    infoText.setText(trackInfoYear);
                    infoText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
            }

            // Setup shoutcast status text views.
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (infoText != null) {
                    infoText.setText(trackInfoShoutcast);
                    infoText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
            }

            // Setup description views.
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (infoText != null) {
                    infoText.setText(trackInfoDescription);
                    infoText.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied in a posted runnable, after the new text
                    // has been laid out, since scrolling before layout would be clamped to the old
                    // content height.
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
            }
        }
    }

    void handleStreamInfo(AudioItem item, StreamInfo info) {
        // Results are dropped when the pending item is no longer this exact object, which happens
        // after a cancel or a newer request.
        if (pendingTrackItem != item) {
            return;
        }
        // A null result is turned into empty stream info so the dialog still opens with the item's
        // own title and description.
        showTrackInfo(item, info == null ? StreamInfo.empty() : info);
    }

    /**
     * Ends the lookup before the dialog is filled: a result already taken is not waited for again.
     */
    void prepareTrackInfo() {
        // Clearing the task and pending item means handleStreamInfo ignores any further result for
        // this lookup, and the dialog opens scrolled to the top.
        trackInfoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Shows the playlist's artwork above the track info; the image stays hidden when there is none.
     */
    void loadTrackInfoImage() {
        if (trackInfoView != null) {
            ImageView imageView = (ImageView) trackInfoView.findViewById(R.id.track_info_image);
            // The image is the playlist's artwork, the same for every track; without artwork
            // Glide's pending load for the view is cleared and the view hidden.
            String artwork = playlist != null ? playlist.artwork : null;
            if (artwork != null && artwork.length() > 0) {
                imageView.setVisibility(View.VISIBLE);
                Glide.with(this).load(artwork).into(imageView);
            } else {
                Glide.clear(imageView);
                imageView.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewBadHtml(String html) {
        // True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null every
        // non-null uri counts as new.
        return html != null && ! html.equals(lastBadHtml);
    }

     private void showTrackInfo(final AudioItem pendingItem, final StreamInfo info) {
         // The lookup state is cleared at once, so results that arrive before the posted runnable
         // runs are already ignored.
         trackInfoTask = null;
         pendingTrackItem = null;

         if (handler != null) {
             handler.post(new Runnable() {
                 @Override
                 public void run() {
                     // The progress dialog is removed before the info dialog opens, within the
                     // same posted step.
                     removeDialog(3);
                     // Without stream info the title is the item's own title and the stream status
                     // section is cleared, which hides it.
                     if (info == null || info == StreamInfo.empty()) {
                         trackInfoTitle = pendingItem.title;
                         trackInfoShoutcast = "";
                     } else {
                         String newline = System.getProperty("line.separator");
                         if (info.getTitle().length() > 0) {
                             // A stream title is added below the item title after a blank line:
                             // "Intro" and "Live Set" become "Intro", an empty line, then "Live
                             // Set".
                             trackInfoTitle = pendingItem.title + newline + newline + info.getTitle();
                         } else {
                             trackInfoTitle = pendingItem.title;
                         }
                         // Builds five lines: online or offline by streamStatus being non-zero,
                         // current and unique listeners, peak, maximum and bitrate.
                         trackInfoShoutcast =
                                 (info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                 getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                 getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                 getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                 getString(R.string.metadata_bitrate, info.bitrate);
                     }
                     // Artist, album and year are cleared so values from an earlier track do not
                     // show; the description comes from the playlist item.
                     trackInfoArtist = "";
                     trackInfoAlbum = "";
                     trackInfoYear = "";
                     trackInfoDescription = pendingItem.description;
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     // showDialog(2) leads to onPrepareDialog, which calls updateTrackInfo with
                     // the fields just set.
                     showDialog(2);
                     isNewBadHtml(pendingItem.uri);
                 }
             });
         }
     }

    // Hands the loaded playlist to the audio service, keeping the current track position when possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens; otherwise the service ends up
        // holding newPlaylist unless it is playing an unrelated playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.sync();

                // When the service's list differs from the local one but is the same playlist, the
                // current track is carried over to the new copy.
                if (! activePlaylist.isEqualTo((Object) playlist)) {
                    if (! activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int itemIndex = activePlaylist.getCurrentIndex();
                    // The service list's index is trusted only if its item at that index is the
                    // service's current item; otherwise the item is searched in the new list,
                    // first as an item and then by uri, and -1 when there is no current item.
                    if (itemIndex == -1 || ! AudioItem.areSame(activePlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            itemIndex = newPlaylist.indexOf(item);
                            if (itemIndex == -1) {
                                itemIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    // An index of -1 or one beyond the new list leaves the new playlist's own
                    // current index as it is.
                    if (newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }

                // The new playlist takes over the service's player state so the rows show the
                // right play or pause state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen; when the grant is now present, a
        // still-pending sound request continues to the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    requestSoundPermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                // Without the grant the pending request is dropped.
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request codes 1, 2 and 3 are the sound types from requestSoundPermission; the
                // sound is set only when the first result is a grant.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Other request codes go to the superclass unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every answer, whether granted or not.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    private void applyThemeColors(int themeColor) {
        // -1 means no explicit colour: the accent comes from the icon colour of the toolbar theme
        // when that resolves, and otherwise the current accent is kept.
        if (themeColor == -1) {
            final int MENU_THEME = R.attr.toolbar_theme;
            int menuThemeId = ThemeUtils.resolveResourceId(this, MENU_THEME);
            if (menuThemeId != 0) {
                accentColor = ThemeUtils.getIconColor(ThemeUtils.wrapTheme(this, menuThemeId));
            }
        } else {
            accentColor = themeColor;
        }

        // dimColor always starts equal to accentColor and is dimmed only when the toolbar theme
        // resolves.
        dimColor = accentColor;

        final int TOOLBAR_THEME = R.attr.toolbar_theme;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, TOOLBAR_THEME);
        if (toolbarThemeId != 0) {
            dimColor = ThemeUtils.getDimmedColor(ThemeUtils.wrapTheme(this, toolbarThemeId), accentColor);
        }

        // Transport buttons and time texts take the accent colour; the shuffle and repeat
        // indicators take the dim colour until updateShuffleIcon and updateRepeatIcon recolour
        // them.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // A swatch of -1 means none was found, so the controls keep their background; the theme
        // colours are applied either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsContainer != null) {
                musicControlsContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeColor);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velrira.djhouseremixoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.velrira.djhouseremixoffline.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // serviceOnThisPlaylist is computed before playlist is replaced, so it reflects
            // whether the service was on the old list; a service without any list counts as on it.
            if ("com.velrira.djhouseremixoffline.Audio213377.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceOnThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio213377_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the stored repeat and shuffle modes, not the ones
                    // it was saved with.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved right away.
                    savePlaylist();

                    // A service that was on the old list is switched to the loaded one even when
                    // syncServicePlaylist returned early.
                    if (serviceOnThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateSeekBar();
                    if (audioService != null) {
                        // A service paused on this list restarts the blink, since the paused
                        // broadcast may have come before this screen could show it.
                        if (isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.velrira.djhouseremixoffline.Audio213377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, an expansion from the resource arrays is
                // started instead.
                expandPlaylist();
            } else if ("com.velrira.djhouseremixoffline.Audio213377.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED without the save, since the expand request
                // already asked the manager to save.
                boolean serviceOnThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio213377_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceOnThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.velrira.djhouseremixoffline.Audio213377.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.velrira.djhouseremixoffline.Audio213377.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.velrira.djhouseremixoffline.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra is an enum name; only ERROR_EXPANDING changes the UI, by
                    // hiding the spinner that expandPlaylist showed.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every playback broadcast is ignored unless the service holds this playlist, so
            // another list playing in the background does not move this screen's controls.
            if (isPlaylistPlaying()) {
                if ("com.velrira.djhouseremixoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.STATE");
                    intent.getIntExtra("com.velrira.djhouseremixoffline.extra.PLAYER_TYPE", 0);
                    // The state arrives as an enum name and is turned back with valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state) {
                        // Preparing shows the new title, switches to the pause button, stops the
                        // blink with the time visible and resets the bar to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing: {
                            // Playing reruns updateSeekBar to set the new duration and restart the
                            // progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        case Paused: {
                            // Paused shows the play button and starts the blink.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }

                        case Stopped: {
                            // The seek bar may have been cleared by onStop, so it is looked up
                            // again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null)  {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // After a stop the title is cleared unless it already shows the
                            // no_track text.
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        default:
                            break;
                    }

                    // Every state change redraws all rows so the playing row's marker follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.velrira.djhouseremixoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position broadcasts move the bar and the elapsed text directly; a
                        // missing extra gives 0.
                        int position = intent.getIntExtra("com.velrira.djhouseremixoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.velrira.djhouseremixoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.NOW_PLAYING_TEXT");
                    // Empty text is shown as no_track; while the service is stopped any real title
                    // is blanked, unless no_track is already shown.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getPlayerState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    ! statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.velrira.djhouseremixoffline.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.velrira.djhouseremixoffline.broadcast.ERROR".equals(action)) {
                    // Errors from the service replace the title line; a broadcast without a
                    // message changes nothing.
                    String errorMessage = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs a sync only when the bound cache service reports that this screen's own cache
            // file was loaded, the case that onServiceConnected left for later.
            if (audioCacheService != null && "Audio213377_cache.dat".equals(
                    intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FILENAME"))) {
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio213377.this;
                cacheTask.execute();
            }
        }
    }

    /**
     * Brings the cache service's per-track records in line with the files and with playback,
     * returning whether anything changed so the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio213377 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean modified = false;
            // Nothing is done without both a playlist and a bound cache service; the result is
            // then false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean removeQueued = CacheSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the current track is compared
                    // against an empty item.
                    AudioItem audioItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(audioItem);

                            // Only tracks the cache knows about are checked; a downloaded flag is
                            // cleared when caching is off or its file no longer exists.
                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean cacheExists =
                                            keepCache && activity.audioCacheService != null &&
                                                    fromUri != null && fromUri.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(
                                                            fromUri)).exists();
                                    if (! cacheExists) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        modified = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With removeQueued set, queued downloadable, non-live tracks are
                                // requested again without autoplay.
                                if (removeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current one is reset to STOPPED.
                                    if (! isCurrentPlaylist || ! isCurrentTrack) {
                                        activity.audioCacheService.setItemState(fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while paused; a stopped service leaves its mark
                            // unchanged.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    boolean streaming = activity.audioService.isStreaming();
                                    if (streaming) {
                                        activity.audioCacheService.setItemState(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.audioCacheService.setItemState(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are checked, since no
                    // track can be current.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean cacheExists =
                                            (keepCache &&
                                                    activity.audioCacheService != null &&
                                                    (fromUri != null && fromUri.length() > 0 &&
                                                            new File(activity.audioCacheService.
                                                                    getFilePath(fromUri)).exists()));
                                    if (! cacheExists) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is redrawn only when the task was not cancelled and something changed.
            final boolean changed = (Boolean) result;
            if (! isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

}
