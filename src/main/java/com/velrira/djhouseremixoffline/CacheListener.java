/*
 * A callback through which the cache reports each state change for the track named by its uri.
 */
package com.velrira.djhouseremixoffline;

/**
 * Told of every change of a cached item's state.
 */
public interface CacheListener {
    void onStateChanged(String uri, CacheItem.CacheState state);
}
