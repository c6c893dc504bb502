package com.miletia.trumpetsound.trumpetmusic;

import android.os.Environment;

import java.io.File;

/**
 * Where downloads go and whether they can be made.
 */
public final class CacheSettings {
    /**
     * The app's own folder on external storage, which Android removes with the app.
     */
    private static final String DOWNLOAD_FOLDER =
            "Android/data/com.miletia.trumpetsound.trumpetmusic/files/audio_cache";

    private CacheSettings() {
    }

    /**
     * External storage is mounted for reading and writing.
     */
    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isDownloadAllowed() {
        return isStorageReady();
    }

    /**
     * The folder downloaded tracks are written to.
     */
    public static String getDownloadDir() {
        return new File(Environment.getExternalStorageDirectory(), DOWNLOAD_FOLDER).getAbsolutePath();
    }
}
