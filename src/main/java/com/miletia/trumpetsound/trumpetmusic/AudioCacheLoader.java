package com.miletia.trumpetsound.trumpetmusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file into a new map, one file at a time, and registers the map with
 * AudioCacheService under the file's name. Each result is broadcast with the file name and the
 * MERGE_AND_DELETE flag of its intent.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED = "com.miletia.trumpetsound.trumpetmusic.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.miletia.trumpetsound.trumpetmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.miletia.trumpetsound.trumpetmusic.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.Actions.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cache.load(this, filename);
            AudioCacheService.registerCache(filename, cache);
            result = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.Actions.EXTRA_FILENAME, filename);
        broadcast.putExtra(AudioCacheService.Actions.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.Actions.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
