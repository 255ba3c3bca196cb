/*
 * A mutable record of one track's cache entry. The cache code and the screens read and write its
 * fields directly, and a new record starts in state NONE with no file.
 */
package com.velrira.djhouseremixoffline;

import java.io.Serializable;

/**
 * The cache's record of one track: its size, state, cached file and whether that file is complete.
 * Serializable, as AudioCacheMap keeps its records in files and parcels that way.
 */
public class CacheItem implements Serializable {
    /**
     * Set explicitly so that stored records keep matching this class instead of relying on a
     * computed default.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The download states the cache service sets, and the playback states the screens set.
     */
    enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, ERROR, CANCELLED, PLAYING, STREAMING, STOPPED, PAUSED
    }

    int size;
    CacheState state = CacheState.NONE;
    /**
     * Starts empty rather than null, so it can be read before a path is set without a null check.
     */
    String filePath = "";
    boolean downloaded;

    /**
     * A fresh record, answered for a uri the cache does not hold.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
