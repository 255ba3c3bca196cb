package com.velrira.djhouseremixoffline;

/**
 * SKELETON (issue 3 replaces it).
 */
enum PlaybackStage {
    Idle, Ready
}
