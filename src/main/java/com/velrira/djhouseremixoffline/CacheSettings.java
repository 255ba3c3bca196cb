package com.velrira.djhouseremixoffline;

/**
 * SKELETON (issue 7 completes it).
 */
public class CacheSettings {
    static boolean isStorageAvailable() { return false; }

    static boolean isCacheEnabled() { return false; }

    static boolean isQueueEnabled() { return false; }
}
