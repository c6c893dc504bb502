package com.miletia.trumpetsound.trumpetmusic;

import android.app.IntentService;
import android.content.Intent;

/**
 * Placeholder: lands with its own issue.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
