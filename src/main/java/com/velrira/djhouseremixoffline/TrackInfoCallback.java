/*
 * Has a single method, so a lambda or method reference can implement it.
 */
package com.velrira.djhouseremixoffline;

/**
 * Receives, on the UI thread, the tags a lookup read; null when nothing could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
