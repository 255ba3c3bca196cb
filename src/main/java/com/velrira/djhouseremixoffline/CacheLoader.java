/*
 * A store of cache records keyed by track uri. The getters answer from the record for a uri, and
 * each setter updates one or two fields of that record. setListener takes the single listener that
 * is told of state changes.
 */
package com.velrira.djhouseremixoffline;

import com.velrira.djhouseremixoffline.CacheItem.CacheState;

/**
 * The offline cache's records, one per track uri.
 */
public interface CacheLoader {
    CacheItem getItem(String uri);

    /**
     * The folder the cached files are kept in.
     */
    String getCacheFolder();

    void setListener(CacheListener listener);

    void setItemSize(String uri, int size);

    void setItemSizeAndState(String uri, int size, CacheState state);

    void setItemState(String uri, CacheState state);

    void setFilePath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    boolean contains(String uri);

    boolean isDownloaded(String uri);

    CacheState getStatus(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    String generatePath(String uri);
}
