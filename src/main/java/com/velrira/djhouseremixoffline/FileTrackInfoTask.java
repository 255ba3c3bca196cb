/*
 * Reads a track's tags in the background. doInBackground picks a network or a file data source for
 * the uri, and readTags collects four tags. The retriever is always released, and onPostExecute
 * hands the result, which may be null, to the callback on the UI thread.
 */
package com.velrira.djhouseremixoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file or URL track away from the UI thread, and hands them to the screen's
 * callback on the UI thread: null when nothing could be read.
 */
public class FileTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoLoader {
    private final TrackInfoCallback callback;

    FileTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        // Only the first argument is read.
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A URL track is read over the network; any other track names a file by its path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // The empty header map sends no extra request headers.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            // A source that opens but has no title, album, artist or year also yields null,
            // through readTags.
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A missing or unreadable track has no tags to show.
            return null;
        } finally {
            // Runs after the result is computed and before it is returned, whether the read
            // succeeded or threw.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }

    /**
     * Title, album, artist and year of the retriever's source; null when it has none of them.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // extractMetadata answers null for a tag the source lacks, so each field stays null when
        // its tag is missing.
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // For example, a file tagged only with a year of "1999" still yields a TrackInfo, but a
        // file with none of the four tags yields null, just as a failed read does.
        if (info.title == null && info.album == null && info.artist == null && info.year == null) {
            return null;
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free once releasing fails.
        }
    }
}
