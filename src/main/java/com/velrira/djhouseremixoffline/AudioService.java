package com.velrira.djhouseremixoffline;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * SKELETON (issue 3 replaces it): the members the screens and SoundboardService use.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Asks for the audio focus; request(n) is granted for AudioManager's focus-gain constant n.
     */
    interface StageHandler {
        boolean request(int focusGain);
    }

    PlaybackState playbackState = PlaybackState.Stopped;
    PlayerControl playerControls;
    PlaybackStage playbackStage = PlaybackStage.Idle;
    StageHandler stageHandler;
    int errorCount;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    int getSoundId() { return 0; }

    int getPriority() { return 1; }

    public String getPlayAction() { return "com.velrira.djhouseremixoffline.audio.action.PLAY"; }

    public String getPauseAction() { return "com.velrira.djhouseremixoffline.audio.action.PAUSE"; }

    public String getStopAction() { return "com.velrira.djhouseremixoffline.audio.action.STOP"; }

    public String getSkipAction() { return "com.velrira.djhouseremixoffline.audio.action.SKIP"; }

    public String getRewindAction() { return "com.velrira.djhouseremixoffline.audio.action.REWIND"; }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    @Override
    public void onPrepared(MediaPlayer mp) { }

    protected void onStartPlayback() { }

    protected void onSourceChanged(String source) { }

    protected void onReset() { }

    protected void onPausePlayback() { }

    protected void onStopPlayback() { }

    protected void onProgress(String source, long duration) { }

    void play(Intent intent) { }

    void resetPhase() { }

    void setPlaybackState(PlaybackState state) { playbackState = state; }

    void setNotificationText(String text) { }

    String getTitle() { return ""; }

    void showNotification() { }

    void pause(boolean fromUser) { }

    void skip() { }

    void stop() { }

    void rewind() { }

    void playUrl(Intent intent) { }

    void pauseIfPlaying() { }

    void playIfPaused(Intent intent) { }

    Playlist getPlaylist() { return playlist; }

    void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    PlaybackState getPlayerState() { return playbackState; }

    String getNowPlayingText() { return ""; }

    AudioItem getCurrentItem() { return playlist != null ? playlist.getCurrentItem() : null; }

    int getDuration() { return -1; }

    int getCurrentPosition() { return -1; }

    boolean isPlaying() { return playbackState == PlaybackState.Playing; }

    boolean isPaused() { return playbackState == PlaybackState.Paused; }

    boolean isStopped() { return playbackState == PlaybackState.Stopped; }

    boolean isPrepared() { return false; }

    boolean isStreaming() { return false; }

    void seekTo(int position) { }

    Playlist.RepeatMode getRepeatMode() { return repeatMode; }

    void setRepeatMode(Playlist.RepeatMode repeatMode) { this.repeatMode = repeatMode; }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setAutoResume(boolean autoResume) { }
}
