package com.miletia.trumpetsound.trumpetmusic;

import android.app.IntentService;
import android.content.Intent;

/**
 * Placeholder: lands with its own issue.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
