package com.miletia.trumpetsound.trumpetmusic;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under a file name to that app-private file, one
 * file at a time. It is started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "com.miletia.trumpetsound.trumpetmusic.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.miletia.trumpetsound.trumpetmusic.AudioCacheSaver.broadcast.ERROR";

    /**
     * Apart from the download notification's id, so this service leaving the foreground does not
     * remove that notification.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * startForegroundService obliges the service to call startForeground soon after it starts, so
     * this is done on the main thread for every start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, newNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The foreground notification of the saver and the updater, on the channel AudioCacheService
     * creates, which starts them.
     */
    static Notification newNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.Actions.EXTRA_FILENAME);
        String result = BROADCAST_ERROR;
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            try {
                cache.save(this, filename);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.Actions.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
