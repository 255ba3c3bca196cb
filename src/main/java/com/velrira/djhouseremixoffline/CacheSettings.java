/*
 * Static switches that the cache code consults. Of these, only the storage check can change its
 * answer while the app runs.
 */
package com.velrira.djhouseremixoffline;

import android.os.Environment;

/**
 * The cache's settings. The app offers no switches for them, so caching and the download queue
 * are always on; the cached files need mounted external storage.
 */
public class CacheSettings {
    static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so storage that is mounted read-only answers false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isCacheEnabled() {
        return true;
    }

    static boolean isQueueEnabled() {
        return true;
    }
}
