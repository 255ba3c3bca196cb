package com.velrira.djhouseremixoffline;

import android.os.Parcel;
import android.os.Parcelable;

import com.velrira.djhouseremixoffline.CacheItem.CacheState;

/**
 * SKELETON (issue 7 completes it).
 */
public class AudioCacheMap implements CacheLoader, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    public AudioCacheMap() {
    }

    @Override public CacheItem getItem(String uri) { return CacheItem.empty(); }
    @Override public String getCacheFolder() { return ""; }
    @Override public void setListener(CacheListener listener) { }
    @Override public void setItemSize(String uri, int size) { }
    @Override public void setItemSizeAndState(String uri, int size, CacheState state) { }
    @Override public void setItemState(String uri, CacheState state) { }
    @Override public void setFilePath(String uri, String path) { }
    @Override public void setDownloaded(String uri, boolean downloaded) { }
    @Override public boolean contains(String uri) { return false; }
    @Override public boolean isDownloaded(String uri) { return false; }
    @Override public CacheState getStatus(String uri) { return CacheState.NONE; }
    @Override public String getFilePath(String uri) { return ""; }
    @Override public String getFileName(String uri) { return ""; }
    @Override public String generatePath(String uri) { return ""; }

    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel out, int flags) { }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override public AudioCacheMap createFromParcel(Parcel in) { return new AudioCacheMap(); }
        @Override public AudioCacheMap[] newArray(int size) { return new AudioCacheMap[size]; }
    };
}
