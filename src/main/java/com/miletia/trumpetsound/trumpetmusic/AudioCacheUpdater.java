package com.miletia.trumpetsound.trumpetmusic;

import android.app.IntentService;
import android.content.Intent;

/**
 * Placeholder: lands with its own issue.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
