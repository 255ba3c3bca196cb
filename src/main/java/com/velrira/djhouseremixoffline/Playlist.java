package com.velrira.djhouseremixoffline;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a repeat mode and a shuffle order. The list's
 * identity is its id, the storage key its screen gives it.
 */
public class Playlist {

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum LoadMode { AUTOMATIC }

    /**
     * MANUAL is a press of next; AUTOMATIC is the end of a track, which follows the repeat mode.
     */
    enum AdvanceMode { MANUAL, AUTOMATIC }

    String id;
    String title;
    String description;
    String author;
    String genre;
    String artwork;
    /**
     * Asset sub-folder of the tracks; null or empty for the assets root.
     */
    String folder;
    String activityClassName;
    LoadMode loadMode = LoadMode.AUTOMATIC;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * Play order used while shuffling: a permutation of the item indices.
     */
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = new ArrayList<>(items);
        for (int i = 0; i < this.items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * True when one of the entries is a podcast feed, whose tracks are only known once it is read.
     */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PODCAST
                    && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Taking the class lock publishes to the calling thread every playlist write made under it,
     * such as those of the playlist managers' worker threads.
     */
    static synchronized void sync() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same list, as its id tells, though perhaps another copy of it.
     */
    boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * This very instance.
     */
    boolean isEqualTo(Object other) {
        return this == other;
    }

    boolean hasSameOrder(Playlist other) {
        return other != null && order.equals(other.order);
    }

    void shuffle() {
        Collections.shuffle(order);
    }

    /**
     * Moves to the next track in play order. Returns false when an automatic advance has reached
     * the end with repeat off; a manual one wraps around.
     */
    boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    void previous() {
        if (!items.isEmpty()) {
            int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
            currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
        }
    }

    private int positionOf(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Writes a playlist to, and reads it from, a private file of the app.
     */
    static class PlaylistStore {
        enum LoaderState { PENDING, RUNNING, DONE, CANCELLED }

        volatile LoaderState state = LoaderState.PENDING;
        long savedTimeMillis;
        private Playlist playlist;
        private boolean error;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        void load(Context context, String filename) throws IOException {
            throw new java.io.FileNotFoundException(filename);
        }

        void save(Context context, String filename) throws IOException {
            throw new IOException("not written");
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        boolean hasError() {
            return error;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }

    /**
     * Builds a playlist from the four parallel arrays of a screen.
     */
    static class PlaylistExpander {
        String storageKey;
        String title;
        String description;
        String author;
        String genre;
        String artwork;
        String activityClassName;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String title) {
            this.storageKey = id;
            this.title = title;
        }

        PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                                       int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], AudioItem.TrackType.fromName(types[i]),
                        titles[i], descriptions[i]));
            }
            return this;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist(storageKey, title, items);
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.activityClassName = activityClassName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return running;
        }

        boolean isPending() {
            return !running && !done && !cancelled;
        }
    }
}
