package com.miletia.trumpetsound.trumpetmusic;

import android.app.IntentService;
import android.content.Intent;

/**
 * Placeholder: lands with its own issue.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
