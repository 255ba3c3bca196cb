/*
 * Gives STREAM for every context; the context argument is never read.
 */
package com.velrira.djhouseremixoffline;

import android.content.Context;

/**
 * The podcast player settings; this app plays every track through the streaming player.
 */
public class PodcastPreferences {
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
