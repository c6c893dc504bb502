package com.miletia.trumpetsound.trumpetmusic;

/**
 * Placeholder: the cache lands with its own issue.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String fileURI, String filePath, boolean wasDeleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean isCached(String fileURI) {
        return false;
    }

    public CacheItem getItem(String fileURI) {
        return CacheItem.empty();
    }

    public CacheItem.CacheItemState getState(String fileURI) {
        return CacheItem.CacheItemState.NONE;
    }

    public void setState(String fileURI, CacheItem.CacheItemState state) {
    }

    public void setProgress(String fileURI, int percent) {
    }

    public void setProgressAndState(String fileURI, int percent, CacheItem.CacheItemState state) {
    }

    public void setHasFile(String fileURI, boolean hasFile) {
    }

    public boolean hasFile(String fileURI) {
        return false;
    }

    public String makeFileName(String fileURI) {
        return "";
    }

    public void setFileName(String fileURI, String fileName) {
    }

    public String getFileName(String fileURI) {
        return "";
    }

    public String getCacheDir() {
        return "";
    }

    public String getFilePath(String fileURI) {
        return "";
    }

    public void setSavedPosition(String fileURI, int millis) {
    }

    public int getSavedPosition(String fileURI) {
        return 0;
    }

    public void mergeFrom(AudioCacheMap other) {
    }
}
