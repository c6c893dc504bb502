package com.miletia.trumpetsound.trumpetmusic;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made under an audio cache file other than the service's current one in that
 * file, one request at a time. It is started as a foreground service, so it shows a notification
 * while it runs.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.miletia.trumpetsound.trumpetmusic.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_KEY = "com.miletia.trumpetsound.trumpetmusic.extra.KEY";
    private static final String EXTRA_PATH = "com.miletia.trumpetsound.trumpetmusic.extra.PATH";
    private static final String BROADCAST_SAVED = "com.miletia.trumpetsound.trumpetmusic.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.miletia.trumpetsound.trumpetmusic.AudioCacheUpdater.broadcast.ERROR";

    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * startForegroundService obliges the service to call startForeground soon after it starts, so
     * this is done on the main thread for every start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.newNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Marks KEY as downloaded to PATH in the map registered for AUDIO_CACHE_FILENAME, or else in
     * the map read from that file (an empty one when there is no file yet), and saves the file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.Actions.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent broadcast;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    cache.load(this, filename);
                } catch (FileNotFoundException e) {
                    // No file yet: the entry starts it.
                }
            }
            cache.setFileName(key, new File(path).getName());
            cache.setHasFile(key, true);
            cache.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            cache.save(this, filename);

            broadcast = new Intent(BROADCAST_SAVED);
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(AudioCacheService.Actions.EXTRA_AUTOPLAY,
                    intent.getBooleanExtra(AudioCacheService.Actions.EXTRA_AUTOPLAY, false));
            PendingIntent onSuccess = intent.getParcelableExtra(AudioCacheService.Actions.EXTRA_AUTOPLAY_INTENT);
            if (onSuccess != null) {
                broadcast.putExtra(AudioCacheService.Actions.EXTRA_AUTOPLAY_INTENT, onSuccess);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcast = new Intent(BROADCAST_ERROR);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
