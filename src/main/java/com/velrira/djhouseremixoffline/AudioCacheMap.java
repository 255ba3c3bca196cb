/*
 * Holds one CacheItem per track uri and serves the CacheLoader calls. Getters read a record
 * without adding one, setters create the record on demand, and state changes are passed to the
 * listener. Download paths are built from the uri's hash under the external cache folder.
 * Parcelling writes only the HashMap, so a map rebuilt by CREATOR has no listener.
 */
package com.velrira.djhouseremixoffline;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.velrira.djhouseremixoffline.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;

/**
 * The cache's records by track uri. It travels to and from AudioCacheSaver and AudioCacheLoader
 * as a Parcelable; the records themselves are Serializable, which is also how the saver stores
 * them. The listener is told of every state set and does not travel.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {
    /**
     * One shared instance, so values set on it would be seen by every holder.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    HashMap<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * The record of uri, made when a value is first set for it.
     */
    private CacheItem item(String uri) {
        // Every setter goes through here, so after any set, contains(uri) is true.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The placeholder is not stored, so reading an unknown uri leaves contains false.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's folder on external storage, the one Context.getExternalCacheDir names; the map
     * has no Context to ask.
     */
    @Override
    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.velrira.djhouseremixoffline/cache").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemSize(String uri, int size) {
        // Setting the size alone does not tell the listener; only state changes do.
        item(uri).size = size;
    }

    @Override
    public void setItemSizeAndState(String uri, int size, CacheState state) {
        // The size is set before the state, so a listener reading the record sees the new size.
        item(uri).size = size;
        setItemState(uri, state);
    }

    @Override
    public void setItemState(String uri, CacheState state) {
        item(uri).state = state;
        if (listener != null) {
            listener.onStateChanged(uri, state);
        }
    }

    @Override
    public void setFilePath(String uri, String path) {
        item(uri).filePath = path;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    @Override
    public String getFileName(String uri) {
        // Gives just the last part of the stored path; for example, "/a/b/c.mp3" gives "c.mp3".
        return new File(getFilePath(uri)).getName();
    }

    /**
     * A file in the cache folder named by the uri's hash, keeping the uri's extension; the same
     * uri always gets the same file.
     */
    @Override
    public String generatePath(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        // A uri without an extension gets a bare hex name, and one ending in .mp3 gets the hash's
        // hex followed by ".mp3". toHexString writes a negative hash in its unsigned form, so the
        // name never has a minus sign.
        String name = Integer.toHexString(uri.hashCode()) + (extension.length() > 0 ? "." + extension : "");
        return new File(getCacheFolder(), name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // CREATOR reads back exactly this one Serializable, so the write and the read must stay in
        // step.
        out.writeSerializable(items);
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            map.items = (HashMap<String, CacheItem>) in.readSerializable();
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
