package com.velrira.djhouseremixoffline;

/**
 * SKELETON (issue 7 completes it).
 */
public class CacheItem {
    enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, ERROR, CANCELLED, PLAYING, STREAMING, STOPPED, PAUSED
    }

    boolean downloaded;
    CacheState state = CacheState.NONE;

    static CacheItem empty() {
        return new CacheItem();
    }
}
