/*
 * Owns one MediaPlayer at a time, for the current track. Screens bind for direct calls such as
 * seekTo and setPlaylist, and send start intents that onStartCommand dispatches to play, pause,
 * skip, stop, rewind and the URL and conditional actions. open releases the old player, announces
 * the new track and prepares asynchronously; then the prepared listener starts playback,
 * completion advances the playlist or stops, and errors go to fail, which skips ahead until every
 * track has failed. Every change is broadcast within the package, and playbackState is mirrored
 * into the playlist while the playlist drives playback.
 */
package com.velrira.djhouseremixoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it, or a single URL, with MediaPlayer. The
 * screens bind to it and send it start intents; it tells them what happens through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Preparing lasts from open until the player reports that it is prepared.
     */
    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Asks for the audio focus; request(n) is granted for AudioManager's focus-gain constant n.
     */
    interface StageHandler {
        boolean request(int focusGain);
    }

    static final String EXTRA_TRACK_INDEX = "com.velrira.djhouseremixoffline.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.velrira.djhouseremixoffline.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.velrira.djhouseremixoffline.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "com.velrira.djhouseremixoffline.extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = "com.velrira.djhouseremixoffline.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.velrira.djhouseremixoffline.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.velrira.djhouseremixoffline.extra.ERROR_MESSAGE";
    static final String STATE_CHANGED = "com.velrira.djhouseremixoffline.broadcast.STATE_CHANGED";
    static final String POSITION_CHANGED = "com.velrira.djhouseremixoffline.broadcast.POSITION_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = "com.velrira.djhouseremixoffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String TRACK_CHANGED = "com.velrira.djhouseremixoffline.broadcast.TRACK_CHANGED";
    static final String ERROR = "com.velrira.djhouseremixoffline.broadcast.ERROR";
    private static final String CHANNEL_ID = "playback";
    private static final int PROGRESS_INTERVAL_MS = 1000;

    /**
     * Written only by setPlaybackState, so every change is broadcast.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * The player of the current track; null while stopped.
     */
    PlayerControl playerControls;
    /**
     * Ready while this service holds the audio focus; shutDown gives the focus up only in that
     * stage.
     */
    PlaybackStage playbackStage = PlaybackStage.Idle;
    /**
     * Set in onCreate to ask AudioManager; requestAudioFocus skips asking while it is null.
     */
    StageHandler stageHandler;
    /**
     * Tracks that failed in a row: failed tracks are skipped until every track has failed.
     */
    int errorCount;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * False while a URL plays on its own: its end ends playback.
     */
    private boolean fromPlaylist;
    /**
     * Set when a passing loss of the audio focus paused the track, so that the focus coming back
     * resumes it; the user taking over clears it.
     */
    private boolean autoResume;
    /**
     * Sent with every state broadcast; play keeps the last value when an intent has no
     * PLAYER_TYPE.
     */
    private int playerType;
    private String notificationText = "";
    private AudioManager audioManager;
    /**
     * Runs the progress ticks on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final AudioManager.OnAudioFocusChangeListener focusListener = change -> {
        // Regaining the focus resumes only a track this listener paused itself and that is still
        // paused.
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && isPaused()) {
                autoResume = false;
                resume();
            }
        } else if (change < 0) {
            // Lost: the next start asks for it again.
            playbackStage = PlaybackStage.Idle;
            if (isPlaying()) {
                pause(false);
                // A permanent AUDIOFOCUS_LOSS leaves the track paused, while a transient loss,
                // with or without ducking, sets autoResume so that the next GAIN resumes it;
                // pause(false) does not clear the flag first.
                autoResume = change != AudioManager.AUDIOFOCUS_LOSS;
            }
        }
    };

    /**
     * Tells the position once a second while playing.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            // The tick stops rescheduling itself once the state is no longer Playing, and
            // startPlayer posts it again.
            if (isPlaying()) {
                int position = getCurrentPosition();
                // currentItem is set whenever a track plays, because open sets it before the
                // player starts.
                onProgress(currentItem.uri, position);
                send(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    /**
     * Id of this service's notification.
     */
    int getNotificationId() { return 0; }

    /**
     * Priority of this service's notification.
     */
    int getPriority() { return 1; }

    public String getPlayAction() { return "com.velrira.djhouseremixoffline.audio.action.PLAY"; }

    public String getPauseAction() { return "com.velrira.djhouseremixoffline.audio.action.PAUSE"; }

    public String getStopAction() { return "com.velrira.djhouseremixoffline.audio.action.STOP"; }

    public String getSkipAction() { return "com.velrira.djhouseremixoffline.audio.action.SKIP"; }

    public String getRewindAction() { return "com.velrira.djhouseremixoffline.audio.action.REWIND"; }

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Granted only when AudioManager answers AUDIOFOCUS_REQUEST_GRANTED; any other answer
        // counts as a refusal.
        stageHandler = focusGain -> audioManager.requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC, focusGain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Each bind gets a new binder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unknown actions and a null intent do nothing; START_NOT_STICKY keeps the system from
        // recreating the service after it is killed.
        if (intent != null) {
            final String action = intent.getAction();

            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.velrira.djhouseremixoffline.audio.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.velrira.djhouseremixoffline.audio.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.velrira.djhouseremixoffline.audio.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player, the focus and the notification even when stop was never called.
        shutDown();
        super.onDestroy();
    }

    /**
     * The track is ready and already started: it is now playing, as the notification says.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        // The text is the title, or the uri when there is no title, followed by the playing string
        // in brackets.
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    protected void onStartPlayback() { }

    protected void onSourceChanged(String source) { }

    protected void onReset() { }

    protected void onPausePlayback() { }

    protected void onStopPlayback() { }

    /**
     * Called once a second while playing, with the time played so far in ms.
     */
    protected void onProgress(String source, long duration) { }

    /**
     * Plays the playlist's track given as TRACK_INDEX (by default its current one). The track
     * already loaded is continued rather than started again.
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (playlist != null) {
            // A missing TRACK_INDEX means the current track, and a negative index is raised to 0,
            // so -1 plays the first track.
            int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()), 0);
            AudioItem item = playlist.getItem(index);
            // When the playlist has no item at the index, nothing happens.
            if (item != null) {
                // For the same type and uri while prepared, playback continues from the current
                // position instead of reloading; PLAY_IF_PAUSED after an ad takes this path.
                if (isPrepared() && AudioItem.areSame(item, currentItem)) {
                    resume();
                } else {
                    playlist.setCurrentIndex(index);
                    openCurrent();
                }
            }
        }
    }

    /**
     * Takes the audio focus before playing; a refusal leaves the stage as it is for a later try.
     */
    void requestAudioFocus() {
        // Asks only while the focus is not held, so a new start in the Ready stage does not ask
        // again.
        if (playbackStage != PlaybackStage.Ready && stageHandler != null) {
            if (stageHandler.request(AudioManager.AUDIOFOCUS_GAIN)) {
                playbackStage = PlaybackStage.Ready;
            }
        }
    }

    /**
     * Records the state and tells the screens.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // Only playlist playback is mirrored, so a lone URL does not change the playlist's
        // recorded state.
        if (playlist != null && fromPlaylist) {
            playlist.playerState = state;
        }
        // currentItem may be null, for example when stop runs before any track has been opened.
        send(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    void setNotificationText(String text) { notificationText = text; }

    /**
     * The current track's title, or its address when it has none.
     */
    String getTitle() {
        if (currentItem == null) {
            return "";
        }
        // A title of "" counts as missing, so a URL started with playUrl shows its address.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on, and creating an existing channel again is
        // allowed, so this runs on every show.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Ongoing, so the user cannot swipe it away; shutDown cancels it by getNotificationId.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setPriority(getPriority())
                .setOngoing(true)
                .build();
        manager.notify(getNotificationId(), notification);
    }

    /**
     * A pause the user asked for ends any waiting auto resume.
     */
    void pause(boolean fromUser) {
        if (fromUser) {
            autoResume = false;
        }
        // Only a Playing track is paused; a Preparing or Stopped one is left alone.
        if (isPlaying()) {
            playerControls.player.pause();
            // Stops the position ticks until startPlayer posts them again.
            handler.removeCallbacks(progressTick);
            onPausePlayback();
            setPlaybackState(PlaybackState.Paused);
        }
    }

    /**
     * Plays the next track in the playlist's order.
     */
    void skip() {
        // When next reports no track to move to, nothing is opened and the current track stays as
        // it is.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
            openCurrent();
        }
    }

    void stop() {
        // shutDown runs before the Stopped broadcast, so screens hear Stopped only after the
        // player is released.
        shutDown();
        onStopPlayback();
        setPlaybackState(PlaybackState.Stopped);
        // Ends the started service; the service keeps running while screens are still bound to it.
        stopSelf();
    }

    /**
     * Plays the previous track in the playlist's order.
     */
    void rewind() {
        if (playlist != null && playlist.size() > 0) {
            // previous is called without checking a result, so a track is always reopened, even if
            // it is the same one.
            playlist.previous();
            openCurrent();
        }
    }

    /**
     * Plays the URL the intent carries as its data, outside the playlist.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // Marks playback as outside the playlist: assets are not looked up in the playlist's
            // folder, completion stops playback, and failures are not skipped.
            fromPlaylist = false;
            open(new AudioItem(url, AudioItem.TrackType.URL, "", ""));
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    Playlist getPlaylist() { return playlist; }

    void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    PlaybackState getPlayerState() { return playbackState; }

    /**
     * The current track's title followed by its tags in brackets (album, artist, writer), or its
     * address when it has no title; empty when there is no track.
     */
    String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) {
            return "";
        }
        if (item.title == null || item.title.length() == 0) {
            return item.uri != null ? item.uri : "";
        }
        StringBuilder tags = new StringBuilder();
        for (String tag : new String[]{item.album, item.artist, item.writer}) {
            if (tag != null && tag.length() > 0) {
                tags.append(tags.length() > 0 ? ", " : "").append(tag);
            }
        }
        return tags.length() > 0 ? item.title + " (" + tags + ")" : item.title;
    }

    AudioItem getCurrentItem() { return currentItem; }

    /**
     * Length of the track in ms; -1 while unknown and for live streams.
     */
    int getDuration() {
        return isPrepared() && ! isStreaming() ? playerControls.player.getDuration() : -1;
    }

    int getCurrentPosition() {
        return isPrepared() ? playerControls.player.getCurrentPosition() : -1;
    }

    boolean isPlaying() { return playbackState == PlaybackState.Playing; }

    boolean isPaused() { return playbackState == PlaybackState.Paused; }

    boolean isStopped() { return playbackState == PlaybackState.Stopped; }

    boolean isPrepared() { return playerControls != null && playerControls.prepared; }

    /**
     * A live stream is playing (or loaded), which has no length.
     */
    boolean isStreaming() { return currentItem != null && currentItem.type.isLiveStream(); }

    void seekTo(int position) {
        // Without a player or SEEK_TO support nothing happens, and no position is broadcast.
        if (playerControls != null && playerControls.supports(PlayerControl.PlayerFeature.SEEK_TO)) {
            playerControls.seekTo(position);
            // The requested position is broadcast at once, ahead of the next tick.
            send(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setting the repeat mode is
        // ignored.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setAutoResume(boolean autoResume) { this.autoResume = autoResume; }

    private void openCurrent() {
        // The flag is set before open, because open and its listeners read it to choose the asset
        // folder and what completion and failure do.
        fromPlaylist = true;
        open(playlist.getCurrentItem());
    }

    /**
     * Loads the track into a new player, which starts once prepared. Assets are read from the
     * playlist's folder; files and URLs are opened by their path.
     */
    private void open(AudioItem item) {
        // Releasing first keeps a single player, and the old player's listeners go with it.
        releasePlayer();
        currentItem = item;
        // Preparing is broadcast before TRACK_CHANGED and the new now-playing text.
        setPlaybackState(PlaybackState.Preparing);
        send(new Intent(TRACK_CHANGED));
        send(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));

        MediaPlayer player = new MediaPlayer();
        playerControls = new PlayerControl(player, ! item.type.isLiveStream());
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(mp -> {
            playerControls.prepared = true;
            // A track that prepares ends the run of failures.
            errorCount = 0;
            startPlayer();
            onPrepared(mp);
        });
        player.setOnCompletionListener(mp -> {
            // At a track's end the playlist picks the next track by AUTOMATIC rules; when it has
            // none, or a lone URL ended, playback stops.
            if (fromPlaylist && playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
                openCurrent();
            } else {
                stop();
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            fail();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        try {
            if (item.isAsset()) {
                String folder = fromPlaylist && playlist != null ? playlist.folder : null;
                // An asset uri is relative to the playlist's folder: folder "music" and uri
                // "a.mp3" open "music/a.mp3", and without a folder the uri is the asset path
                // itself.
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer allows the descriptor to be closed once setDataSource has
                    // returned.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            onSourceChanged(item.uri);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad path, or a player in the wrong state, fails the same way as a playback error.
            fail();
        }
    }

    private void startPlayer() {
        // The focus is requested before each start.
        requestAudioFocus();
        playerControls.player.start();
        onStartPlayback();
        handler.removeCallbacks(progressTick);
        // Removing first keeps at most one tick pending, and its first run comes one second after
        // the start.
        handler.postDelayed(progressTick, PROGRESS_INTERVAL_MS);
    }

    private void resume() {
        if (isPrepared() && ! isPlaying()) {
            startPlayer();
            setPlaybackState(PlaybackState.Playing);
        }
    }

    /**
     * A track that cannot be played is reported and skipped, unless every track has failed.
     */
    private void fail() {
        errorCount++;
        String message = getString(R.string.error_could_not_get_selected_item);
        // With 3 tracks, the first and second failures in a row skip ahead; the third makes
        // errorCount 3, which is not below 3, so playback stops.
        if (fromPlaylist && playlist != null && errorCount < playlist.size()) {
            send(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
            // The error is sent before moving on, so a screen hears it before the next track's
            // Preparing.
            playlist.next(Playlist.AdvanceMode.MANUAL);
            openCurrent();
        } else {
            stop();
            // Here the error follows the Stopped broadcast.
            send(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        }
    }

    /**
     * Lets go of the player, the audio focus and the notification.
     */
    private void shutDown() {
        autoResume = false;
        releasePlayer();
        // The focus is abandoned only when it was granted.
        if (playbackStage == PlaybackStage.Ready) {
            audioManager.abandonAudioFocus(focusListener);
            playbackStage = PlaybackStage.Idle;
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId());
    }

    private void releasePlayer() {
        handler.removeCallbacks(progressTick);
        if (playerControls != null) {
            playerControls.player.release();
            playerControls = null;
            // onReset runs only when a player was actually released.
            onReset();
        }
    }

    private void send(Intent intent) {
        // Restricted to this package and given the default category, so receivers need that
        // category in their filter.
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }
}
