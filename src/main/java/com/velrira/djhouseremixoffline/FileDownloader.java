/*
 * An IntentService that handles download requests one at a time on its worker thread and reports
 * each stage by broadcast. A request carries no action. A CANCEL intent is caught in
 * onStartCommand on the main thread, and it sets a volatile flag that the copy loop polls. The
 * volatile fields current and cancelled are the only state shared between the two threads. Every
 * broadcast carries FROM_URI and TO_PATH, and the final one adds AUTOPLAY and, after an
 * IOException, ERROR_MESSAGE.
 */
package com.velrira.djhouseremixoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, broadcasting DOWNLOADING, then DOWNLOADED
 * (with AUTOPLAY echoed), CANCELLED or ERROR (with ERROR_MESSAGE), each with FROM_URI. A partial
 * file is removed. Without OVERWRITE an existing TO_PATH counts as downloaded.
 */
public class FileDownloader extends IntentService {
    /**
     * The action of a cancel request. Download requests have no action, which is how
     * onHandleIntent tells the two apart.
     */
    private static final String CANCEL = "com.velrira.djhouseremixoffline.FileDownloader.action.CANCEL";

    /**
     * The uri being downloaded, and whether a CANCEL for it has come.
     */
    private volatile String current;
    /**
     * Reset at the start of each download, so a cancel aimed at an earlier download does not stop
     * the next one.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the download
     * already running in onHandleIntent. The queued CANCEL itself does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel counts only when its FROM_URI matches the download in progress. A cancel for a
        // queued request that has not started, or for one that has finished, changes nothing.
        if (intent != null && CANCEL.equals(intent.getAction()) && current != null
                && current.equals(intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FROM_URI"))) {
            cancelled = true;
        }
        // The CANCEL intent is still queued by super, and onHandleIntent discards it when its turn
        // comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any intent with an action, which in this code is only a CANCEL, is dropped here.
        if (intent.getAction() != null) {
            return;
        }
        String from = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FROM_URI");
        String to = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.TO_PATH");
        // Set before the DOWNLOADING broadcast, so a CANCEL sent in answer to that broadcast finds
        // the download.
        current = from;
        cancelled = false;
        // One intent gathers the extras for every broadcast. The DOWNLOADING broadcast sends a
        // copy of it, so the extras added later never appear on that broadcast.
        Intent answer = new Intent();
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.velrira.djhouseremixoffline.extra.FROM_URI", from);
        answer.putExtra("com.velrira.djhouseremixoffline.extra.TO_PATH", to);
        sendBroadcast(new Intent(answer).setAction("com.velrira.djhouseremixoffline.FileDownloader.broadcast.DOWNLOADING"));
        String result;
        try {
            // The network is used when OVERWRITE is set or when nothing exists at TO_PATH.
            // Otherwise the existing file is reported as DOWNLOADED straight away.
            result = intent.getBooleanExtra("com.velrira.djhouseremixoffline.extra.OVERWRITE", false) || !new File(to).exists()
                    ? download(intent, from, to) : "DOWNLOADED";
        } catch (IOException e) {
            // Removes whatever the failed attempt left at TO_PATH.
            new File(to).delete();
            result = "ERROR";
            answer.putExtra("com.velrira.djhouseremixoffline.extra.ERROR_MESSAGE", e.getMessage());
        }
        // Cleared before the final broadcast, so a CANCEL for this uri that arrives later is
        // ignored.
        current = null;
        answer.putExtra("com.velrira.djhouseremixoffline.extra.AUTOPLAY",
                intent.getBooleanExtra("com.velrira.djhouseremixoffline.extra.AUTOPLAY", false));
        // The result becomes the action suffix, for example a cancelled copy is broadcast with the
        // action ending in broadcast.CANCELLED.
        sendBroadcast(answer.setAction("com.velrira.djhouseremixoffline.FileDownloader.broadcast." + result));
    }

    /**
     * Answers DOWNLOADED, or CANCELLED once a CANCEL stops the copy; throws for a failed request,
     * an unacceptable type or a failed copy.
     */
    private String download(Intent intent, String from, String to) throws IOException {
        // Only an HTTP or HTTPS URL yields an HttpURLConnection here. Any other scheme makes the
        // cast throw a ClassCastException, which the caller does not catch.
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            String accept = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode() sends the request. Any status other than 200 becomes an
            // IOException, which the caller turns into an ERROR broadcast.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(from + ": HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.velrira.djhouseremixoffline.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters and case are stripped before the lookup, so "Audio/MPEG; charset=x" is
            // checked as "audio/mpeg". The list therefore has to hold lower-case types without
            // parameters.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException(from + ": unacceptable content type " + type);
            }
            // Opening the output creates or truncates TO_PATH only after the status and the type
            // have passed. Both streams are closed before the cancel check below.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // The flag is checked after each read and before the write, so the chunk read
                    // after a cancel is thrown away. A read that blocks delays noticing the cancel
                    // until it returns.
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, n);
                }
            }
            // Checked again after the streams are closed, so the partial file is deleted only once
            // it is no longer held open.
            if (cancelled) {
                new File(to).delete();
                return "CANCELLED";
            }
            return "DOWNLOADED";
        } finally {
            // Runs on every path, including the IOExceptions thrown above.
            connection.disconnect();
        }
    }
}
