/*
 * Turns incoming service intents into playback calls on the AudioService base, and supplies the
 * soundboard's own action strings, notification id and priority. onStartCommand compares the
 * intent's action with these strings and dispatches to play, pause, skip, stop, rewind, or one of
 * three extra URL and conditional actions. When the player reports it is prepared, the state
 * becomes Playing and a notification shows the title with a playing label. Most base-class hooks
 * are left empty. play is changed so that pressing it again restarts the sound, and
 * requestAudioFocus asks for focus only until it is held.
 */
package com.velrira.djhouseremixoffline;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Mostly just an extension of AudioService class to add the necessary service actions
 */
public class SoundboardService extends AudioService {
    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getPriority() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return "com.velrira.djhouseremixoffline.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.velrira.djhouseremixoffline.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.velrira.djhouseremixoffline.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.velrira.djhouseremixoffline.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.velrira.djhouseremixoffline.soundboard.action.REWIND";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service instance, which is how a
        // bound client reaches it.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playing is set before the notification is built; for a title such as Bass Drop the text
        // is "Bass Drop (" plus the playing string plus ")".
        setPlaybackState(AudioService.PlaybackState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override
    protected final void onStartPlayback() {
        // don't care
    }

    @Override
    protected final void onSourceChanged(String source) {
        // don't care
    }

    @Override
    protected final void onReset() {
        // don't care
    }

    @Override
    protected final void onPausePlayback() {
        // don't care
    }

    @Override
    protected final void onStopPlayback() {
        // don't care
    }

    @Override
    final void play(Intent i) {
        // Restart the current sound from the beginning when the player can seek
        if (playbackState == AudioService.PlaybackState.Playing && playerControls != null) {
            if (playerControls.supports(PlayerControl.PlayerFeature.SEEK_TO)) {
                playerControls.seekTo(0);
            }
        }

        // The seek runs before the base play, so while a sound is already playing, another play
        // starts it over instead of continuing it.
        super.play(i);
    }

    @Override
    protected final void onProgress(String source, long duration) {
        // don't care
    }

    @Override
    final void requestAudioFocus() {
        // The stage moves to Ready only when the handler grants a transient focus that others may
        // duck under; if refused, it stays as it is and a later call can try again.
        if (playbackStage != PlaybackStage.Ready && stageHandler != null) {
            if (stageHandler.request(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                playbackStage = PlaybackStage.Ready;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and an action matching none of the branches does nothing.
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
            } else if ("com.velrira.djhouseremixoffline.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.velrira.djhouseremixoffline.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.velrira.djhouseremixoffline.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new intents are waiting to be delivered.
        return START_NOT_STICKY;
    }
}
