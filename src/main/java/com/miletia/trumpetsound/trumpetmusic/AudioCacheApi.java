package com.miletia.trumpetsound.trumpetmusic;

/**
 * What the audio service asks of the audio cache: downloaded files and saved positions.
 */
public interface AudioCacheApi {
    boolean hasFile(String fileURI);

    String getFilePath(String fileURI);

    void setSavedPosition(String fileURI, int millis);

    int getSavedPosition(String fileURI);
}
