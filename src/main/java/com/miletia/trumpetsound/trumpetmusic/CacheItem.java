package com.miletia.trumpetsound.trumpetmusic;

/**
 * Placeholder: the cache lands with its own issue.
 */
public class CacheItem {
    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String fileName = "";
    public boolean pinned;
    public CacheItemState state = CacheItemState.NONE;
    public int progress;
    public int savedPosition;

    public static CacheItem empty() {
        return EMPTY;
    }
}
