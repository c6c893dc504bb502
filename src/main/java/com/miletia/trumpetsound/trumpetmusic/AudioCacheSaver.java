package com.miletia.trumpetsound.trumpetmusic;

import android.app.IntentService;
import android.content.Intent;

/**
 * Placeholder: lands with its own issue.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
