/*
 * Holds plain fields that other code fills from the status page. empty() always returns the same
 * shared instance, whose counters stay 0 and whose title stays empty unless someone writes to it.
 */
package com.velrira.djhouseremixoffline;

/**
 * The statistics of a live stream as its Shoutcast server's status page gives them.
 */
public class StreamInfo {
    /**
     * Shared, and compared by reference: the screens show no statistics for it.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    /**
     * Counts and the bitrate as read from the page; each is 0 until set.
     */
    int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    /**
     * 1 while the server is fed with the stream, 0 otherwise.
     */
    int streamStatus;
    /**
     * The song now playing.
     */
    String title = "";

    static StreamInfo empty() {
        return EMPTY;
    }

    String getTitle() {
        return title;
    }
}
