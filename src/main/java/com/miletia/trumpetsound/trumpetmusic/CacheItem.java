package com.miletia.trumpetsound.trumpetmusic;

/**
 * What the audio cache knows of one track: its downloaded file, its state and its saved position.
 */
public class CacheItem {
    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * The file's name in the cache folder, "" before a download was queued.
     */
    public String fileName = "";
    /**
     * True while the downloaded file is kept in the cache folder.
     */
    public boolean pinned;
    public CacheItemState state = CacheItemState.NONE;
    /**
     * Download progress in percent.
     */
    public int progress;
    /**
     * Where playback resumes, in milliseconds.
     */
    public int savedPosition;

    public CacheItem() {
    }

    public CacheItem(CacheItem other) {
        fileName = other.fileName;
        pinned = other.pinned;
        state = other.state;
        progress = other.progress;
        savedPosition = other.savedPosition;
    }

    /**
     * One shared item in state NONE, answered for tracks the cache does not hold. It must not be
     * changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
