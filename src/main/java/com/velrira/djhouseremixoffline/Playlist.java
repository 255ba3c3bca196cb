/*
 * A playlist model with its own persistence and builders. Playlist holds the tracks, the current
 * index and a shuffle permutation. next() and previous() walk the list in play order, which is the
 * list order or the permutation depending on shuffleMode. PlaylistStore saves a playlist's
 * descriptive fields and tracks as JSON in an app-private file and reads them back.
 * PlaylistExpander builds a playlist from a screen's parallel resource arrays, replacing each
 * podcast-feed entry with the tracks from its RSS. Both helpers expose volatile state flags, so
 * another thread can cancel them or poll them while they run.
 */
package com.velrira.djhouseremixoffline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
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

    /**
     * Compared by isSamePlaylist(). A null id never matches any playlist.
     */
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

    /**
     * A copy of the list given to the constructor, so later changes to the caller's list do not
     * reach the playlist.
     */
    private final List<AudioItem> items;
    /**
     * Play order used while shuffling: a permutation of the item indices.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track. Both setCurrentIndex() and next() keep it either -1 or a valid
     * index.
     */
    private int currentIndex = -1;
    /**
     * Records whether order has been permuted. It stays true after shuffleMode goes back to
     * SEQUENTIAL, so switching SHUFFLE on again reuses the old permutation.
     */
    private boolean shuffled;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = new ArrayList<>(items);
        // Starts as the identity permutation, so for three tracks order is [0, 1, 2] until
        // shuffle() runs.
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
        // Stops at the shorter array. A podcast entry counts only when its file name is non-empty.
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
        // Answers null for any index outside the list, including -1.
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
        // Any out-of-range index clears the current track instead of being stored.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // Guards against -1, so "no current track" never matches.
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
            // A null uri finds nothing. When several items share a uri, the first one wins.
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
        // Two playlists of the same size that have never been shuffled both hold the identity
        // order, so they compare as equal here.
        return other != null && order.equals(other.order);
    }

    void shuffle() {
        Collections.shuffle(order);
        shuffled = true;
    }

    /**
     * Moves to the next track in play order. Returns false when an automatic advance has reached
     * the end with repeat off; a manual one wraps around.
     */
    boolean next(AdvanceMode mode) {
        // An empty list never moves and always answers false.
        if (items.isEmpty()) {
            return false;
        }
        // On an automatic advance with ONE_TRACK, the same track is kept. A manual press still
        // moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // Works in play-order positions and then maps back to an item index. For example, with
        // order [2, 0, 1] and current index 0, the position is 1, so the next position is 2 and
        // the new index is order[2], which is 1. With no current track, the first position is
        // used.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            // With ALL_TRACKS, or on any manual advance, the walk wraps to the first position.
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
            // With no current track, previous() also lands on the first position rather than the
            // last.
            int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
            // Going back from position 0 gives -1, which wraps to the last position, size - 1.
            currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
        }
    }

    private int positionOf(int index) {
        // A linear search of the permutation for the item index.
        return isShuffling() ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffling() ? order.get(position) : position;
    }

    /**
     * A list that got its SHUFFLE mode without shuffle(), such as a built or loaded one whose mode
     * the screen sets from its preferences, is shuffled on its first move.
     */
    private boolean isShuffling() {
        // The first call in a move shuffles the list. next() calls positionOf() before indexAt(),
        // so both see the same permutation.
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
            shuffle();
        }
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    /**
     * Writes a playlist to, and reads it from, a private file of the app.
     */
    static class PlaylistStore {
        enum LoaderState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Package-visible and volatile, so another thread can set CANCELLED and load() sees it at
         * its checks.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * Set by load() from the file, or by save() to the moment of saving.
         */
        long savedTimeMillis;
        private Playlist playlist;
        private boolean error;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist and its save time. A missing file throws FileNotFoundException; content
         * that is not a saved playlist sets hasError() instead of throwing.
         */
        void load(Context context, String filename) throws IOException {
            // A store cancelled before loading starts reads nothing and stays CANCELLED.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            // The whole file is buffered before any parsing.
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    content.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // A cancel that arrives during the read discards the content. playlist and error are
            // left unchanged.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(content.toString("UTF-8"));
                List<AudioItem> items = new ArrayList<>();
                // A missing "items" array throws JSONException and is reported through hasError().
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    // Fields saved as null were omitted, so optString(…, null) turns them back
                    // into null. An unknown "type" name makes valueOf throw
                    // IllegalArgumentException, which is caught below.
                    AudioItem item = new AudioItem(entry.optString("uri", null),
                            AudioItem.TrackType.valueOf(entry.getString("type")),
                            entry.optString("title", null), entry.optString("description", null));
                    item.album = entry.optString("album", null);
                    item.artist = entry.optString("artist", null);
                    item.writer = entry.optString("writer", null);
                    items.add(item);
                }
                // Only the descriptive fields and tracks are restored. The current index, the
                // modes, the player state and activityClassName start from their defaults.
                playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.genre = json.optString("genre", null);
                playlist.artwork = json.optString("artwork", null);
                playlist.folder = json.optString("folder", null);
                savedTimeMillis = json.getLong("savedTimeMillis");
            } catch (JSONException | IllegalArgumentException e) {
                error = true;
            }
            // A cancel that arrives during parsing is kept, not overwritten with DONE.
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.DONE;
            }
        }

        /**
         * Writes the playlist, stamped with the current time, over the app's private file.
         */
        void save(Context context, String filename) throws IOException {
            // Unlike load(), saving does not check for a cancel.
            state = LoaderState.RUNNING;
            savedTimeMillis = System.currentTimeMillis();
            String content;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json's put() with a null value leaves the key out, so null fields do not
                    // appear in the file.
                    items.put(new JSONObject().put("uri", item.uri).put("type", item.type.name())
                            .put("title", item.title).put("description", item.description)
                            .put("album", item.album).put("artist", item.artist)
                            .put("writer", item.writer));
                }
                content = new JSONObject().put("savedTimeMillis", savedTimeMillis)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("genre", playlist.genre).put("artwork", playlist.artwork)
                        .put("folder", playlist.folder).put("items", items).toString();
            } catch (JSONException e) {
                // Wrapped so that callers handle a single exception type.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier content of the file.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(content.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = LoaderState.DONE;
        }

        Playlist getPlaylist(Context context) {
            // The context is not used. The result is null until a load has parsed a playlist or a
            // playlist was given to the constructor.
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
     * Builds a playlist from the four parallel arrays of a screen, reading the tracks of the
     * podcast feeds among them.
     */
    static class PlaylistExpander {
        /**
         * Becomes the built playlist's id.
         */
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

        /**
         * fromResources() and expand() both append here, so calling both, or calling either twice,
         * adds the entries again.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These three flags are volatile so that another thread can call cancel() and poll the
         * state while expand() runs.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;
        /**
         * Set only by expand(). It makes build() return null.
         */
        private boolean failed;

        /**
         * The application context, kept for the managers' expanders, which are built without one:
         * the screens always build an expander with their context first.
         */
        private static volatile Context appContext;

        /**
         * Sets only the shared context. All other fields stay at their defaults.
         */
        PlaylistExpander(Context context) {
            appContext = context.getApplicationContext();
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
            // The other three arrays must each be at least as long as files, or the lookup throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                // Podcast entries are kept here as plain items. Only expand() reads their feeds.
                items.add(new AudioItem(files[i], AudioItem.TrackType.fromName(types[i]),
                        titles[i], descriptions[i]));
            }
            return this;
        }

        /**
         * Turns each podcast-feed entry into the tracks its RSS lists, and keeps the other entries
         * as they are. A feed that cannot be read makes build() return null.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                // The cancel flag is checked between entries. readFeed also checks it between
                // parser events.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
                    if (type != AudioItem.TrackType.PODCAST) {
                        items.add(new AudioItem(files[i], type, titles[i], descriptions[i]));
                        continue;
                    }
                    // A feed named by a URL is read through it; any other name is an asset.
                    InputStream in = files[i].contains("://") ? new URL(files[i]).openStream()
                            : appContext.getAssets().open(files[i]);
                    try {
                        // Appends the feed's items to the list, and may overwrite the expander's
                        // title, description, author, genre and artwork.
                        readFeed(in);
                    } finally {
                        in.close();
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // Items added before the failure stay in the list, but build() ignores them and
                // returns null.
                failed = true;
            } finally {
                running = false;
                // Set on every exit path, including a cancel and a failure, so isPending() turns
                // false from then on.
                done = true;
            }
            return this;
        }

        /**
         * Takes the channel's title, description, author, category and image, and one track per
         * item from its title, description and enclosure.
         */
        private void readFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect the encoding from the document.
            parser.setInput(in, null);
            AudioItem item = null;
            boolean inImage = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                 event = parser.next()) {
                // Null for text and other events that have no name.
                String name = parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        // An item without an enclosure URL is dropped.
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if ("item".equals(name)) {
                    item = new AudioItem();
                } else if ("image".equals(name)) {
                    inImage = true;
                } else if (item != null) {
                    if ("enclosure".equals(name)) {
                        // An enclosure without a scheme names an asset of the app.
                        item.uri = parser.getAttributeValue(null, "url");
                        item.type = item.uri != null && item.uri.contains("://")
                                ? AudioItem.TrackType.URL : AudioItem.TrackType.ASSET;
                    } else if ("title".equals(name)) {
                        // nextText() consumes the text and the matching end tag, so the loop never
                        // sees that END_TAG.
                        item.title = parser.nextText();
                    } else if ("description".equals(name)) {
                        item.description = parser.nextText();
                    }
                } else if (inImage) {
                    // Inside image, only url is read. This keeps the image's title from replacing
                    // the channel title.
                    artwork = "url".equals(name) ? parser.nextText() : artwork;
                } else if ("author".equals(name)) {
                    // RSS gives the channel no author; podcasts give it as itunes:author.
                    author = parser.nextText();
                } else if (!"".equals(parser.getNamespace())) {
                    // Other extensions, such as itunes:category with its nested tags, are not read.
                    continue;
                } else if ("title".equals(name)) {
                    // The channel title replaces any title given to the constructor.
                    title = parser.nextText();
                } else if ("description".equals(name)) {
                    description = parser.nextText();
                } else if ("category".equals(name)) {
                    // When the channel lists several plain category elements, the last one wins.
                    genre = parser.nextText();
                }
            }
        }

        Playlist build() {
            if (failed) {
                return null;
            }
            // Built even after a cancel, so a cancelled expansion yields the entries read so far.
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
            // Only sets the flag. expand() stops at its next check, after the current entry or
            // parser event.
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return running;
        }

        boolean isPending() {
            // True only before expand() has started and while no cancel has been made.
            return !running && !done && !cancelled;
        }
    }
}
