package com.velrira.djhouseremixoffline;

/**
 * SKELETON (issue 5 completes it).
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    int streamStatus;
    String title = "";

    static StreamInfo empty() {
        return EMPTY;
    }

    String getTitle() {
        return title;
    }
}
