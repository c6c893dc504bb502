package com.miletia.trumpetsound.trumpetmusic;

import android.os.Environment;

/**
 * Placeholder: the cache lands with its own issue.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isDownloadAllowed() {
        return isStorageReady();
    }
}
