/*
 * A two-value enum that carries no data beyond its name.
 */
package com.velrira.djhouseremixoffline;

/**
 * Whether the service holds the audio focus: Ready once its request was granted, Idle before
 * that and after the focus is lost or given up.
 */
enum PlaybackStage {
    Idle, Ready
}
