/*
 * Wraps one MediaPlayer together with the two flags that gate seeking. seekTo() forwards to the
 * player only when supports() allows SEEK_TO, and otherwise does nothing.
 */
package com.velrira.djhouseremixoffline;

import android.media.MediaPlayer;

/**
 * The MediaPlayer of the track being played, and what it can do at the moment.
 */
class PlayerControl {
    enum PlayerFeature { SEEK_TO }

    final MediaPlayer player;
    /**
     * Live streams have no length, so there is nothing to seek in.
     */
    private final boolean seekable;
    /**
     * Set by the owner once the player is prepared. Until then supports() answers false for every
     * feature.
     */
    boolean prepared;

    PlayerControl(MediaPlayer player, boolean seekable) {
        this.player = player;
        this.seekable = seekable;
    }

    boolean supports(PlayerFeature feature) {
        return feature == PlayerFeature.SEEK_TO && prepared && seekable;
    }

    void seekTo(int position) {
        if (supports(PlayerFeature.SEEK_TO)) {
            player.seekTo(position);
        }
    }
}
