package com.velrira.djhouseremixoffline;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON (a later issue completes it).
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
