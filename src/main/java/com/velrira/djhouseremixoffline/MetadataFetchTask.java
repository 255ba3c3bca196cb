/*
 * An AsyncTask that fetches a Shoutcast status page on a worker thread and parses it into a
 * StreamInfo. doInBackground records either the stream URL and a reason code in fields, or the
 * parsed values. onPostExecute then reports any error before handing over the info, which is
 * StreamInfo.empty() on any failure. Failures are encoded as negative reasons, so a reason of zero
 * means success.
 */
package com.velrira.djhouseremixoffline;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the Shoutcast status page (7.html) of a live stream's server away from the UI thread
 * and hands the stream's statistics to the screen's listener on the UI thread.
 */
public class MetadataFetchTask extends AsyncTask<String, Void, StreamInfo> implements TrackInfoLoader {
    /**
     * The answer is no HTML page, e.g. the stream's audio itself.
     */
    static final int NOT_A_PAGE = -1;
    /**
     * No answer: the server could not be reached or refused the request. It may answer later.
     */
    static final int NO_ANSWER = -2;
    /**
     * A page, but not the seven comma-separated values of a status page.
     */
    static final int NOT_A_STATUS_PAGE = -3;

    /**
     * The failure comes first, naming the stream (its uri) and why, then the statistics, which are
     * StreamInfo.empty() after a failure, so the dialog still opens.
     */
    interface Listener {
        void onStreamInfo(StreamInfo info);

        void onError(String content, int reason);
    }

    /**
     * DOTALL lets the body span several lines. The greedy group runs to the last </body> on the
     * page.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * A status page is short; a server that answers with its audio never ends the answer.
     */
    private static final int MAX_PAGE_BYTES = 8192;
    /**
     * Applied to both connecting and reading, so a silent server fails with an IOException after
     * 15 seconds instead of blocking the task.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final Listener listener;
    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask makes writes in the
     * background step visible to onPostExecute.
     */
    private String streamUrl;
    /**
     * Stays 0 unless a failure sets one of the negative codes.
     */
    private int reason;

    MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        streamUrl = urls[0];
        String page;
        try {
            page = fetchStatusPage(streamUrl);
        } catch (IOException e) {
            // Covers a malformed URL, a refused connection, a timeout and an HTTP error status
            // alike.
            reason = NO_ANSWER;
            return StreamInfo.empty();
        }
        Matcher body = BODY.matcher(page);
        // A page without a body element, including capped binary audio, is reported as NOT_A_PAGE.
        if (!body.find()) {
            reason = NOT_A_PAGE;
            return StreamInfo.empty();
        }
        // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE;
        // the song title may hold commas itself.
        String[] values = body.group(1).split(",", 7);
        try {
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.streamStatus = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            info.title = values[6].trim();
            return info;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            reason = NOT_A_STATUS_PAGE;
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // The error goes out first, so the listener already knows why when the empty info arrives.
        if (reason != 0) {
            listener.onError(streamUrl, reason);
        }
        listener.onStreamInfo(info);
    }

    /**
     * The status page sits at the root of the stream's server: same scheme, host and port.
     */
    private static String fetchStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        try {
            // Shoutcast serves the page to browsers; any other client gets the stream's audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The cap is checked before each read, so the page can exceed MAX_PAGE_BYTES by up to
            // one buffer, that is, less than 9216 bytes in all.
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            // A capped binary answer still decodes, because invalid bytes become replacement
            // characters. The body match then fails.
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
